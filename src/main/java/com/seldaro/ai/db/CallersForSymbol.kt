/*
 * Holds a caller's full and relative file paths, line number, and nullable context text.
 */
package com.seldaro.ai.db

public data class CallersForSymbol(
  public val fullPath: String,
  public val relativePath: String,
  public val lineNumber: Long,
  public val context: String?,
)
