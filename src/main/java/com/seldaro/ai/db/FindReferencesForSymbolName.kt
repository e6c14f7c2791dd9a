/*
 * Immutable row of a line number, optional context, two paths, and a symbol's name and kind.
 */
package com.seldaro.ai.db

data class FindReferencesForSymbolName(
    val lineNumber: Long,
    val context: String?,
    val relativePath: String,
    val fullPath: String,
    val symbolName: String,
    val symbolKind: String
)
