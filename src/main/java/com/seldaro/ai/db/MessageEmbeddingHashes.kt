/*
 * Pairs a message's content hash with its model name, like Message_embeddings but without the
 * vector.
 */
package com.seldaro.ai.db

data class MessageEmbeddingHashes(
    val messageId: String,
    val contentHash: String,
    val model: String,
)
