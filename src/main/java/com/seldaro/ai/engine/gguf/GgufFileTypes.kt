package com.seldaro.ai.engine.gguf

/**
 * Quantization **file-type** codes carried by a GGUF header.
 *
 * Deliberately values, not an enum: a value we don't recognise must degrade to its raw number rather than
 * fail the read. That is why [nameOf] falls back to the decimal string instead of throwing.
 */
internal object GgufFileTypes {
    private val NAMES = mapOf(
        0L to "", 1L to "", 2L to "", 3L to "",
        7L to "", 8L to "", 9L to "",
        10L to "", 11L to "", 12L to "", 13L to "",
        14L to "", 15L to "", 16L to "", 17L to "", 18L to "",
        19L to "", 20L to "", 21L to "", 22L to "", 23L to "",
        24L to "", 25L to "", 26L to "", 27L to "",
        28L to "", 29L to "", 30L to "", 31L to "",
        32L to "", 36L to "", 37L to "", 38L to "",
    )

    /** The quant name for [fileType], or the raw decimal when it isn't one we list. Never throws. */
    fun nameOf(fileType: Long): String = NAMES[fileType] ?: fileType.toString()
}
