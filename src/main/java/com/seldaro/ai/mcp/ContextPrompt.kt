/*
 * Holds a named prompt template, its arguments, its source provider and a suspend renderer;
 * toMcpPrompt drops provider and render.
 */
package com.seldaro.ai.mcp

import com.seldaro.ai.agent.ToolProviderIdentity

data class ContextPrompt(
    val name: String,
    val description: String,
    val arguments: List<PromptArgument> = emptyList(),
    val category: String = "general",
    val provider: ToolProviderIdentity,
    val render: suspend (Map<String, String>) -> PromptResult?,
) {
    fun toMcpPrompt(): McpPrompt = McpPrompt(name, description, arguments, category, false)
}
