/*
 * Holds one row of per-file code metrics along with that file's relative path, full path and
 * optional language.
 */
package com.seldaro.ai.db

data class GetAllFileMetrics(
    val id: Long,
    val fileId: Long,
    val totalLines: Long,
    val codeLines: Long,
    val commentLines: Long,
    val blankLines: Long,
    val cyclomaticComplexity: Long,
    val maxFunctionComplexity: Long,
    val functionCount: Long,
    val classCount: Long,
    val avgFunctionLength: Double,
    val relativePath: String,
    val fullPath: String,
    val language: String?
)
