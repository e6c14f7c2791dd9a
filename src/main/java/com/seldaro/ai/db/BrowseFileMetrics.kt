package com.seldaro.ai.db

/** File metrics with relative path. */
data class BrowseFileMetrics(
    val id: Long,
    val fileId: Long,
    val totalLines: Long,
    val codeLines: Long,
    val commentLines: Long,
    val blankLines: Long,
    val cyclomaticComplexity: Long,
    val functionCount: Long,
    val classCount: Long,
    val relativePath: String,
    val language: String?,
)
