/*
 * Cross-reference row tying symbolId to referencingFileId and lineNumber; context may be null.
 */
package com.seldaro.ai.db

data class Cross_references(
    val id: Long,
    val symbolId: Long,
    val referencingFileId: Long,
    val lineNumber: Long,
    val context: String?
)
