package com.seldaro.ai.db

/**
 * A caller of a symbol: the enclosing symbol of a call site, with its file
 * and the line of the call.
 */
public data class GetCallersForSymbolName(
  public val callerName: String,
  public val callerKind: String,
  public val callerLine: Long?,
  public val callerSignature: String?,
  public val relativePath: String,
  public val fullPath: String,
  public val callLine: Long,
)
