package com.seldaro.ai.db

/** A code chunk paired with its file path. */
public data class ChunkForSymbolName(
  public val id: Long,
  public val fileId: Long,
  public val symbolId: Long?,
  public val kind: String,
  public val name: String?,
  public val startLine: Long,
  public val endLine: Long,
  public val content: String,
  public val parentChunkId: Long?,
  public val filePath: String,
)
