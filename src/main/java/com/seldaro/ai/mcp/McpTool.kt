package com.seldaro.ai.mcp

import com.seldaro.ai.agent.ToolClassification
import kotlinx.serialization.json.JsonObject

/**
 * An MCP tool the model may call. [inputSchema] is the JSON Schema describing the tool's input.
 */
data class McpTool(
    val name: String,
    val description: String,
    val inputSchema: JsonObject,
    val classification: ToolClassification = ToolClassification.ReadOnly,
)
