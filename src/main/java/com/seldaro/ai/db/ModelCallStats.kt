package com.seldaro.ai.db

/** Aggregate ledger totals. [localCalls] is the local-call subtotal. */
data class ModelCallStats(
    val totalCalls: Long,
    val localCalls: Long,
    val totalInputTokens: Long,
    val totalOutputTokens: Long,
)
