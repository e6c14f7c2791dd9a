package com.seldaro.ai.db

/**
 * A named symbol (function / class / enum / type) that can be navigated by name.
 */
data class Symbols(
    val id: Long,
    /** FK to `files.id`. */
    val fileId: Long,
    val name: String,
    val kind: String,
    val lineNumber: Long?,
    val signature: String?,
    /** Last line of the symbol body — null when unknown. */
    val endLine: Long?,
    /** Parent symbol id (e.g. enclosing class for a method) — null for top-level. */
    val parentSymbolId: Long?,
)
