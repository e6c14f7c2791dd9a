package com.seldaro.ai.db

/**
 * A code chunk paired with its embedding vector and file metadata.
 * Equality and hash are based on the chunk id only.
 */
public data class ChunkEmbeddingRecord(
  public val chunkId: Long,
  public val model: String,
  public val dims: Long,
  public val vector: ByteArray,
  public val startLine: Long,
  public val endLine: Long,
  public val chunkName: String?,
  public val snippet: String,
  public val fullPath: String,
  public val relativePath: String,
  public val language: String?,
) {
  /**
   * Keying on chunkId avoids reference comparison of vector, but records that differ only in model
   * or vector are equal.
   */
  override fun equals(other: Any?): Boolean = other is ChunkEmbeddingRecord && other.chunkId == chunkId
  /**
   * Hashes chunkId alone to stay consistent with equals.
   */
  override fun hashCode(): Int = chunkId.hashCode()
}
