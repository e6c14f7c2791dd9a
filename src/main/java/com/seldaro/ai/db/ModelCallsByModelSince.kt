package com.seldaro.ai.db

/** Windowed per-model call totals. */
data class ModelCallsByModelSince(
    val modelId: String,
    val providerId: String,
    val isLocal: Long,   // SQLite 0/1
    val calls: Long,
    val inputTokens: Long,
    val outputTokens: Long,
)
