package com.seldaro.ai.model

/**
 * One element of a file's structure: a named element of a given [kind], with an optional
 * line range and signature.
 */
data class FileStructureEntry(
    val name: String,
    val kind: String,
    val lineNumber: Int?,
    val endLine: Int?,
    val signature: String?,
)
