package com.seldaro.ai.mcp

/**
 * Client policy that allows exactly the tools named in [allowed] and not in [hardDenied].
 */
data class ReadOnlyMcpClientPolicy(
    val clientId: String,
    val allowed: Set<String>,
    val hardDenied: Set<String> = emptySet(),
) : McpClientToolPolicy {
    /**
     * Exact, case-sensitive name match; an empty allowed set denies every tool.
     */
    override fun allows(toolName: String): Boolean = toolName in allowed && toolName !in hardDenied
}
