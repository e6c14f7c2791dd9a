package com.seldaro.ai.cli

/**
 * How a command talks to its operator: progress, debug output, and confirmation.
 */
interface CliContext {
    /** A progress update. */
    fun progress(line: String)

    /** Debug output. */
    fun debug(line: String)

    /**
     * Ask the operator to confirm [prompt]; returns what they answered.
     */
    suspend fun confirm(prompt: String): Boolean
}
