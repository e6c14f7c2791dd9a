package com.seldaro.ai.db

/**
 * One type-relation edge between a child classifier symbol and its parent.
 * `childSymbolId` is the child symbol, `parentName` names the parent type,
 * and `parentSymbolId` is the parent's symbol id when known, otherwise null.
 * `kind` describes the relation.
 */
data class Type_relations(
    val id: Long,
    val childSymbolId: Long,
    val parentName: String,
    val parentSymbolId: Long?,
    val kind: String,
)
