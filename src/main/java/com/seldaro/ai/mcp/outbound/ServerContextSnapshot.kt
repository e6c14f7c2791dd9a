package com.seldaro.ai.mcp.outbound

import com.seldaro.ai.mcp.ContextPrompt
import com.seldaro.ai.mcp.ContextResource

/**
 * A server's resources and prompts, carried per server the way a
 * [ServerToolSnapshot] carries its tools. Carries no trust tier.
 */
public data class ServerContextSnapshot(
    val serverId: String,
    val namespace: String,
    val status: McpServerStatus,
    val resources: List<ContextResource>,
    val prompts: List<ContextPrompt>,
    /** Mirrors [ServerToolSnapshot.degradedSinceMs]. */
    val degradedSinceMs: Long? = null,
)
