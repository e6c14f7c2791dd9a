/*
 * Matches the unreferenced-symbol row field for field, and equality compares all seven fields.
 */
package com.seldaro.ai.db

data class FindUnreferencedSymbolsForDirectory(
    val id: Long,
    val name: String,
    val kind: String,
    val lineNumber: Long?,
    val signature: String?,
    val relativePath: String,
    val fullPath: String
)
