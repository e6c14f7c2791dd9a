package com.seldaro.ai.db

/**
 * Reverse direction: a file that imports the given file.
 */
public data class GetDependentsOfFile(
  public val relativePath: String,
  public val fullPath: String,
)
