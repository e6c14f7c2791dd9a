/*
 * Runs external commands, with `execute` over an argument list as the one method implementers must
 * supply. `executeArgv` and the deprecated string overload both pass only a working directory and
 * feed into it, so they get its default 60-second timeout and 16 MiB output cap.
 */
package com.seldaro.ai.platform

interface ProcessRunner {
    /** Argv-first API (preferred). */
    suspend fun execute(
        args: List<String>,
        workdir: String? = null,
        timeoutMs: Long = 60_000L,
        maxOutputBytes: Long = 16 * 1024 * 1024,
    ): ProcessResult

    suspend fun executeArgv(argv: List<String>, workingDirectory: String? = null): ProcessResult {
        // An empty list never reaches `execute`. It returns 1 with the message "Empty argv"
        // instead.
        if (argv.isEmpty()) {
            return ProcessResult(1, "", "Empty argv")
        }
        return execute(argv, workingDirectory)
    }

    /** Legacy shell-string form (deprecated); splits the command on whitespace. */
    @Suppress("DEPRECATION")
    @Deprecated("Use argv form to avoid shell injection and quoting bugs.", ReplaceWith("execute(command.split(\" \"), workingDirectory)"))
    suspend fun execute(command: String, workingDirectory: String? = null): ProcessResult =
        execute(command.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }, workingDirectory)

    fun isSupported(): Boolean
}
