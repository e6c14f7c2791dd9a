package com.seldaro.ai.db

/** Overall tool-call aggregates since a point in time; all but [totalCalls] may be null. */
data class ToolCallStatsSince(
    val totalCalls: Long,
    val successCalls: Long?,
    val totalDurationMs: Long?,
    val totalTokenEstimate: Long?,
    val firstCallAt: Long?,
)
