/*
 * Serializable template declaration; description defaults to null and the MIME type to text/plain.
 */
package com.seldaro.ai.mcp

import kotlinx.serialization.Serializable

@Serializable
data class McpResourceTemplate(
    val uriTemplate: String,
    val name: String,
    val description: String? = null,
    val mimeType: String? = "text/plain"
)
