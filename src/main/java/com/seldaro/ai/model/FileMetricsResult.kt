/*
 * Carries one file's line counts and complexity measures as an immutable value record.
 */
package com.seldaro.ai.model

/**
 * Only language may be null; every other field is required.
 */
data class FileMetricsResult(
    val filePath: String,
    val relativePath: String,
    val language: String?,
    val totalLines: Int,
    val codeLines: Int,
    val commentLines: Int,
    val blankLines: Int,
    val cyclomaticComplexity: Int,
    val maxFunctionComplexity: Int,
    val functionCount: Int,
    val classCount: Int,
    val avgFunctionLength: Double
)
