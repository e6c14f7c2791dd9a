package com.seldaro.ai.db

/**
 * Search Symbols Basic output.
 */
data class SearchSymbolsBasic(
    val id: Long,
    val name: String,
    val kind: String,
    val lineNumber: Long?,
    val signature: String?,
    val relativePath: String,
    val fullPath: String
)
