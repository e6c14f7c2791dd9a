/*
 * Pairs a parent name with its relation kind; parentSymbolId may be null.
 */
package com.seldaro.ai.db

data class GetParentsOfType(
    val parentName: String,
    val relationKind: String,
    val parentSymbolId: Long?,
)
