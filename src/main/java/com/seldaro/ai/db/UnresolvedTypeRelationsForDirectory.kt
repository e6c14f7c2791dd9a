/*
 * Carries one type relation's id, the id of its child's file, and the parent's name as text.
 */
package com.seldaro.ai.db

data class UnresolvedTypeRelationsForDirectory(
    val id: Long,
    val childFileId: Long,
    val parentName: String,
)
