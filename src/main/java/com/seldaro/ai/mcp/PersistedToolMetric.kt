package com.seldaro.ai.mcp

/** A rolled-up metric row for one tool. */
data class PersistedToolMetric(
    val toolName: String,
    val calls: Long,
    val successes: Long,
    val totalDurationMs: Long,
    val maxDurationMs: Long,
    val minDurationMs: Long,
    val totalTokenEstimate: Long,
)
