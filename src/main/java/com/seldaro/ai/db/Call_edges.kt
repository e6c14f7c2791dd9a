/*
 * Holds one call edge: caller symbol and file, callee name, a nullable callee symbol id, and line.
 */
package com.seldaro.ai.db

public data class Call_edges(
  public val id: Long,
  public val callerSymbolId: Long,
  public val callerFileId: Long,
  public val calleeName: String,
  public val calleeSymbolId: Long?,
  public val lineNumber: Long,
)
