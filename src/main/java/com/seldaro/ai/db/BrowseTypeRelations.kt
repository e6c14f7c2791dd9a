package com.seldaro.ai.db

/** Type relation with resolved names. */
data class BrowseTypeRelations(
    val id: Long,
    val childSymbolId: Long,
    val parentName: String,
    val parentSymbolId: Long?,
    val kind: String,
    val childName: String,
    val relativePath: String,
)
