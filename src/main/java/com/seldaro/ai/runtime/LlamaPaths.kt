package com.seldaro.ai.runtime

/**
 * The resolved llama.cpp binaries and directories for one host.
 */
data class LlamaPaths(
    val server: String,
    val quantize: String,
    val perplexity: String,
    val tokenize: String?,
    /** Directory holding the binaries. */
    val binDir: String,
    val libDir: String,
    /** The source checkout, or null when there is none. */
    val srcDir: String?,
    val convertPython: String?,
    val tag: String,
    val variant: String,
)
