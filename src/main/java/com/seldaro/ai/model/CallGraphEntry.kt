/*
 * Holds one symbol's name, file location and line, with optional kind and signature.
 */
package com.seldaro.ai.model

data class CallGraphEntry(
    val symbolName: String,
    val symbolKind: String?,
    val filePath: String,
    val relativePath: String,
    val lineNumber: Int,
    val signature: String?,
)
