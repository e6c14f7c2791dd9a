package com.seldaro.ai.mcp

import kotlinx.serialization.Serializable

/**
 * MCP Prompt — a named prompt template a connected server exposes.
 */
@Serializable
data class McpPrompt(
    val name: String,
    val description: String,
    val arguments: List<PromptArgument> = emptyList(),
    val category: String = "general",
    val isUserDefined: Boolean = false,
)
