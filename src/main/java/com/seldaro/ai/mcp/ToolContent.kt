/*
 * Serializable text content item whose type defaults to "text".
 */
package com.seldaro.ai.mcp

import kotlinx.serialization.Serializable

@Serializable
data class ToolContent(
    val type: String = "text",
    val text: String,
)
