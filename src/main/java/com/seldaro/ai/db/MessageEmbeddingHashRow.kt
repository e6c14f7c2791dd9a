/*
 * Pairs a message id with a content hash and model name.
 */
package com.seldaro.ai.db

data class MessageEmbeddingHashRow(
    val messageId: String,
    val contentHash: String,
    val model: String
)
