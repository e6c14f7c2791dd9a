package com.seldaro.ai.mcp.outbound

/**
 * A prompt template discovered from the remote server.
 */
data class RemotePromptSpec(
    val wireName: String,
    val description: String,
    val arguments: List<RemotePromptArgument> = emptyList(),
)
