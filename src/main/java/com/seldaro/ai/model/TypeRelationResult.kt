/*
 * Immutable relation record in which only the parent name and relation kind are non-null.
 */
package com.seldaro.ai.model

data class TypeRelationResult(
    val parentName: String,
    val relationKind: String,
    val childName: String?,
    val childKind: String?,
    val filePath: String?,
    val relativePath: String?
)
