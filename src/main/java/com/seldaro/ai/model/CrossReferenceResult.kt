/*
 * Locates one occurrence of a symbol by file paths and line number, with an optional kind and
 * context.
 */
package com.seldaro.ai.model

data class CrossReferenceResult(
    val symbolName: String,
    val symbolKind: String?,
    val filePath: String,
    val relativePath: String,
    val lineNumber: Int,
    val context: String?
)
