package com.seldaro.ai.db

/**
 * Stored embedding of a message: one vector per (message, model), kept as raw bytes
 * with its dimension count and the hash of the content it was computed from.
 *
 * conversationId is kept alongside the message id so a conversation's vectors
 * can be found without looking up the message.
 */
data class Message_embeddings(
    val messageId: String,
    val conversationId: String,
    val businessId: String,
    val model: String,
    val dims: Long,
    val vector: ByteArray,
    val contentHash: String,
    val updatedAt: Long,
)
