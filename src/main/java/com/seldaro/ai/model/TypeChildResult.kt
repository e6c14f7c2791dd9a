/*
 * Immutable record of one child entry; its line number and signature may be null.
 */
package com.seldaro.ai.model

data class TypeChildResult(
    val childName: String,
    val childKind: String,
    val lineNumber: Int?,
    val signature: String?,
    val filePath: String,
    val relativePath: String,
    val relationKind: String
)
