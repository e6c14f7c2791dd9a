/*
 * Exposes a symbol's descriptive fields with full and relative paths, but carries no id or fileId.
 */
package com.seldaro.ai.model

interface SymbolSearchResultEntity {
    val fullPath: String
    val relativePath: String
    val name: String
    val kind: String
    val lineNumber: Int?
    val endLine: Int?
    val signature: String?
}
