package com.seldaro.ai.db

/** Per-tool aggregates of tool calls since a point in time. */
data class ToolCallsByToolSince(
    val toolName: String,
    val calls: Long,
    val successes: Long,
    val totalDurationMs: Long,
    val maxDurationMs: Long,
    val minDurationMs: Long,
    val totalTokenEstimate: Long,
)
