package com.seldaro.ai.mcp

import kotlinx.serialization.Serializable

/** Immutable record of a single MCP tool call and its outcome. */
@Serializable
data class ToolCallRecord(
    val toolName: String,
    val timestamp: Long,
    val durationMs: Long,
    val success: Boolean,
    val error: String? = null,
    val tokenEstimate: Int = 0,
)
