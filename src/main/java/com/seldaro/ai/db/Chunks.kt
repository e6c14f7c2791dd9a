/*
 * Holds one stored chunk of file text with its line span.
 */
package com.seldaro.ai.db

/**
 * Only symbolId, name and parentChunkId may be null.
 */
data class Chunks(
  val id: Long,
  val fileId: Long,
  val symbolId: Long?,
  val kind: String,
  val name: String?,
  val startLine: Long,
  val endLine: Long,
  val content: String,
  val parentChunkId: Long?,
)
