package com.seldaro.ai.mcp

/** Persisted totals across all tool calls. */
data class PersistedToolTotals(
    val totalCalls: Long,
    val successCalls: Long,
    val totalDurationMs: Long,
    val totalTokenEstimate: Long,
    val firstCallAt: Long,
)
