/*
 * Insert payload for a cross-reference, without the id and referencingFileId that Cross_references
 * rows carry.
 */
package com.seldaro.ai.db

data class CrossReferenceInsert(
    val symbolId: Long,
    val lineNumber: Long,
    val context: String?
)
