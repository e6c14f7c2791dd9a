package com.seldaro.ai.db

/**
 * Slim projection of an unresolved `type_relations` row needing resolution.
 * `relationId` is the row id, `childFileId` the file of the child symbol,
 * and `parentName` the string to match against a known symbol.
 */
data class UnresolvedTypeRelation(
    val relationId: Long,
    val childFileId: Long,
    val parentName: String,
)
