package com.seldaro.ai.db

/**
 * A child symbol (method/property/etc.) of a type, with its relation kind.
 */
public data class GetChildrenOfType(
  public val childId: Long,
  public val childName: String,
  public val childKind: String,
  public val lineNumber: Long?,
  public val signature: String?,
  public val relativePath: String,
  public val fullPath: String,
  public val relationKind: String,
)
