/*
 * Holds a callee's name and kind as two plain strings.
 */
package com.seldaro.ai.db

public data class CalleesForSymbol(
  public val name: String,
  public val kind: String,
)
