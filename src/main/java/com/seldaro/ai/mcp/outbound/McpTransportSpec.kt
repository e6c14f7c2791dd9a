/*
 * Describes how to reach one remote server, either as a local process started from a command
 * (Stdio) or as a URL with headers (Http). Secret references are listed apart from the plain env
 * and header maps.
 */
package com.seldaro.ai.mcp.outbound

import com.seldaro.ai.util.sha256Hex

/** Transport-specific connection settings for one remote server. */
sealed interface McpTransportSpec {
    val kind: McpTransportKind

    /**
     * commandFingerprint leaves out env and secretEnv, so changing only the environment keeps it
     * the same. A null workingDirectory hashes the same as an empty one.
     */
    data class Stdio(
        val command: String,
        val args: List<String> = emptyList(),
        val env: Map<String, String> = emptyMap(),
        val secretEnv: List<McpSecretRef> = emptyList(),
        val workingDirectory: String? = null,
    ) : McpTransportSpec {
        /**
         * This is fixed rather than passed in, so a Stdio spec always reports STDIO.
         */
        override val kind: McpTransportKind
            get() = McpTransportKind.STDIO

        /** SHA-256 fingerprint of the command, its arguments and the working directory, NUL-separated. */
        val commandFingerprint: String
            get() = sha256Hex((listOf(command) + args + listOf(workingDirectory.orEmpty())).joinToString("\u0000"))
    }

    /**
     * Unlike Stdio, kind is taken from whatever the caller passes.
     */
    data class Http(
        override val kind: McpTransportKind,
        val url: String,
        val headers: Map<String, String> = emptyMap(),
        val secretHeaders: List<McpSecretRef> = emptyList(),
    ) : McpTransportSpec
}
