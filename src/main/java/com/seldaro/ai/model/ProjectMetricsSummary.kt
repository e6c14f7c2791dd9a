/*
 * Totals and complexity figures across a project's files: counts of lines by kind, functions and
 * classes.
 */
package com.seldaro.ai.model

data class ProjectMetricsSummary(
    val totalFiles: Int,
    val totalLines: Long,
    val totalCodeLines: Long,
    val totalCommentLines: Long,
    val totalBlankLines: Long,
    val avgComplexity: Double,
    val maxComplexity: Int,
    val totalFunctions: Long,
    val totalClasses: Long
)
