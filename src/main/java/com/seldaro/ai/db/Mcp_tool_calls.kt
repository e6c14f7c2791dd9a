/*
 * Records one tool call's name, duration, success value and token estimate.
 */
package com.seldaro.ai.db

data class Mcp_tool_calls(
    val id: Long,
    val createdAt: Long,
    val toolName: String,
    val durationMs: Long,
    val success: Long,
    val tokenEstimate: Long
)
