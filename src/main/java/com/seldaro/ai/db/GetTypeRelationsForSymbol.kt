/*
 * Links a parent to a child, with their kinds and paths; parentSymbolId may be null.
 */
package com.seldaro.ai.db

data class GetTypeRelationsForSymbol(
    val parentName: String,
    val kind: String,
    val parentSymbolId: Long?,
    val childName: String,
    val childKind: String,
    val relativePath: String,
    val fullPath: String,
)
