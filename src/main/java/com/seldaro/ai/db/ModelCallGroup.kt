package com.seldaro.ai.db

/** Call totals for one model. */
data class ModelCallGroup(
    val modelId: String,
    val providerId: String,
    val isLocal: Boolean,
    val calls: Long,
    val inputTokens: Long,
    val outputTokens: Long,
)
