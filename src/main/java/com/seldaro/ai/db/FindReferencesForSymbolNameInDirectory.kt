/*
 * Same six fields as the plain reference row, and only the context may be null.
 */
package com.seldaro.ai.db

data class FindReferencesForSymbolNameInDirectory(
    val lineNumber: Long,
    val context: String?,
    val relativePath: String,
    val fullPath: String,
    val symbolName: String,
    val symbolKind: String
)
