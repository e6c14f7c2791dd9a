package com.seldaro.ai.db

/**
 * Query result for listMessageEmbeddingsForBusiness
 */
data class ListMessageEmbeddingsForBusiness(
    val messageId: String,
    val model: String,
    val dims: Long,
    val vector: ByteArray,
    val conversationId: String,
    val seq: Long,
    val turnId: String,
    val role: String,
    val content: String
)
