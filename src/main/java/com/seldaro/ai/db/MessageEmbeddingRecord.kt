package com.seldaro.ai.db

/**
 * Embedding row together with the message it belongs to; the vector is kept as raw bytes.
 */
data class MessageEmbeddingRecord(
    val messageId: String,
    val model: String,
    val dims: Long,
    val vector: ByteArray,
    val conversationId: String,
    val seq: Long,
    val turnId: String,
    val role: String,
    val content: String,
) {
    // ByteArray fields break default equality; compare by id for this synthesized record.
    override fun equals(other: Any?): Boolean = other is MessageEmbeddingRecord && other.messageId == messageId
    /**
     * Hashes messageId alone to agree with equals, so records of one message under different
     * models count as equal.
     */
    override fun hashCode(): Int = messageId.hashCode()
}
