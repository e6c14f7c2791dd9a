package com.seldaro.ai.db

/**
 * Search Symbols with Directory Filter output.
 */
data class SearchSymbolsWithDirectory(
    val id: Long,
    val name: String,
    val kind: String,
    val lineNumber: Long?,
    val signature: String?,
    val relativePath: String,
    val fullPath: String
)
