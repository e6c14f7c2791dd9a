/*
 * Pairs a chunkId with the content hash and model recorded for it.
 */
package com.seldaro.ai.db

data class EmbeddingHashRow(
    val chunkId: Long,
    val contentHash: String,
    val model: String
)
