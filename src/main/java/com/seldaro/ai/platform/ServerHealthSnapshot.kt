/*
 * Immutable pairs of state and error message for five server components, all starting Unavailable
 * with no error. It also derives an overall health flag.
 */
package com.seldaro.ai.platform

data class ServerHealthSnapshot(
    val mcpServer: ServerState = ServerState.Unavailable,
    val mcpErrorMessage: String? = null,
    val localApiServer: ServerState = ServerState.Unavailable,
    val localApiErrorMessage: String? = null,
    val engineProcess: ServerState = ServerState.Unavailable,
    val engineErrorMessage: String? = null,
    val localLlm: ServerState = ServerState.Unavailable,
    val localLlmErrorMessage: String? = null,
    val llamaSidecar: ServerState = ServerState.Unavailable,
    val llamaSidecarErrorMessage: String? = null,
) {
    /**
     * Only Failed or Starting make this false. Unavailable counts as healthy, so a fresh default
     * snapshot reports true.
     */
    val allHealthy: Boolean
        get() = listOf(mcpServer, localApiServer, engineProcess, localLlm, llamaSidecar)
            .all { it != ServerState.Failed && it != ServerState.Starting }
}
