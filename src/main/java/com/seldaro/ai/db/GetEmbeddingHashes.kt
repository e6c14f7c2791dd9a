package com.seldaro.ai.db

/**
 * Existing embedding metadata for a (chunk, model) pair.
 */
public data class GetEmbeddingHashes(
  public val chunkId: Long,
  public val contentHash: String,
  public val model: String,
)
