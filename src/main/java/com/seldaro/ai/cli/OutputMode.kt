package com.seldaro.ai.cli

/**
 * Whether a command produces a single envelope, or a stream of output.
 */
enum class OutputMode {
    /**
     * The command produces exactly one envelope.
     */
    UNARY,
    /**
     * Output arrives as a stream instead.
     */
    STREAMING,
}
