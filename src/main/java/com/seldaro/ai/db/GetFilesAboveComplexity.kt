/*
 * Pairs per-file line counts, complexity figures and function and class tallies with the file's
 * paths; only language may be null.
 */
package com.seldaro.ai.db

data class GetFilesAboveComplexity(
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
    val language: String?,
)
