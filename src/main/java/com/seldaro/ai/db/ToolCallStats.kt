package com.seldaro.ai.db

/** Overall aggregates of tool calls. */
data class ToolCallStats(
    val totalCalls: Long,
    val successCalls: Long,
    val totalDurationMs: Long,
    val totalTokenEstimate: Long,
    val firstCallAt: Long,
)
