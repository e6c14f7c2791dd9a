package com.seldaro.ai.mcp

import kotlinx.serialization.Serializable

/**
 * MCP Resource — a piece of content that a connected MCP server exposes.
 */
@Serializable
data class McpResource(
    val uri: String,
    val name: String,
    val description: String? = null,
    val mimeType: String? = "text/plain",
)
