/*
 * Holds one row of per-directory code metrics; every aggregate except fileCount may be null.
 */
package com.seldaro.ai.db

data class GetMetricsSummaryForDirectory(
    val fileCount: Long,
    val totalLines: Long?,
    val totalCodeLines: Long?,
    val totalCommentLines: Long?,
    val totalBlankLines: Long?,
    val avgComplexity: Double?,
    val maxComplexity: Long?,
    val totalFunctions: Long?,
    val totalClasses: Long?,
)
