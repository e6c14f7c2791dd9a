/*
 * Holds a line number, optional context text and the relative and full paths.
 */
package com.seldaro.ai.db

data class FindReferencesForSymbolId(
    val lineNumber: Long,
    val context: String?,
    val relativePath: String,
    val fullPath: String
)
