/*
 * Holds a file's relative and full path as one query result row.
 */
package com.seldaro.ai.db

public data class GetDependenciesForFile(
  public val relativePath: String,
  public val fullPath: String,
)
