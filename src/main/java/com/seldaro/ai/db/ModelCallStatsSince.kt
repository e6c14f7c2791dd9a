package com.seldaro.ai.db

/**
 * Windowed totals. The three SUM columns are nullable: SUM over an
 * empty window is SQL NULL, not 0.
 */
data class ModelCallStatsSince(
    val totalCalls: Long,
    val localCalls: Long?,
    val totalInputTokens: Long?,
    val totalOutputTokens: Long?,
)
