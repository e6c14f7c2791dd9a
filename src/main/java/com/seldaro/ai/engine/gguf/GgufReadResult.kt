package com.seldaro.ai.engine.gguf

/**
 * Result of reading a GGUF header. [Rejected] is a valid, expected result for
 * untrusted input.
 */
public sealed interface GgufReadResult {
    public data class Parsed(val header: GgufHeader) : GgufReadResult

    /**
     * Branch on code rather than message; the code's wire string is the stable, machine-readable
     * form.
     */
    public data class Rejected(
        val code: GgufRejectionCode,
        val message: String,
        /** Byte offset where parsing stopped (best-effort). */
        val offset: Long,
    ) : GgufReadResult
}
