/*
 * Records one model call with its provider, model, token counts and a numeric isLocal flag.
 */
package com.seldaro.ai.db

data class Ai_model_calls (
    val id: Long,
    val createdAt: Long,
    val source: String,
    val providerId: String,
    val modelId: String,
    val inputTokens: Long,
    val outputTokens: Long,
    val isLocal: Long
)
