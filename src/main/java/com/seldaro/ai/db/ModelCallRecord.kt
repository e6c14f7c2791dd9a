package com.seldaro.ai.db

/**
 * One generation-call ledger record: time, source, provider, model,
 * token counts and whether the call ran locally.
 */
data class ModelCallRecord(
    val createdAt: Long,
    val source: String,
    val providerId: String,
    val modelId: String,
    val inputTokens: Long,
    val outputTokens: Long,
    val isLocal: Boolean,
)
