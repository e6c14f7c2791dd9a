/*
 * Stores a chunk's embedding vector as raw bytes with its model, dimension count, content hash and
 * update time.
 */
package com.seldaro.ai.db

public data class Chunk_embeddings(
  public val chunkId: Long,
  public val model: String,
  public val dims: Long,
  public val vector: ByteArray,
  public val contentHash: String,
  public val updatedAt: Long,
)
