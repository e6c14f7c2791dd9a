/*
 * Holds one stored message embedding together with its message's conversation, turn, sequence
 * position, role and text.
 */
package com.seldaro.ai.db

data class ListMessageEmbeddingsForConversation(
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
