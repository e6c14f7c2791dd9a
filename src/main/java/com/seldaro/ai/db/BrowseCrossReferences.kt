package com.seldaro.ai.db

/** Cross reference with file path context. */
data class BrowseCrossReferences(
    val id: Long,
    val symbolId: Long,
    val referencingFileId: Long,
    val lineNumber: Long,
    val context: String?,
    val symbolName: String,
    val relativePath: String,
)
