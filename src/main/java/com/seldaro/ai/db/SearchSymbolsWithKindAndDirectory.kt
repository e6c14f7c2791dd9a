package com.seldaro.ai.db

/**
 * Search Symbols with Kind and Directory Filter output.
 */
data class SearchSymbolsWithKindAndDirectory(
    val id: Long,
    val name: String,
    val kind: String,
    val lineNumber: Long?,
    val signature: String?,
    val relativePath: String,
    val fullPath: String
)
