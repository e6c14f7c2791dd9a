package com.seldaro.ai.mcp

import kotlinx.serialization.Serializable

/**
 * The content read from an MCP resource (resources/read); mimeType defaults to plain text.
 */
@Serializable
data class ResourceContent(
    val uri: String,
    val mimeType: String? = "text/plain",
    val text: String? = null,
)
