package com.seldaro.ai.db

/** A location that calls/references a symbol. */
data class SymbolReference(
    val filePath: String,
    val relativePath: String,
    /** Line of the caller — where *to navigate*. */
    val lineNumber: Long,
    /** Optional caller name for display. */
    val context: String?,
)
