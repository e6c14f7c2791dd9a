/*
 * Holds per-file line counts, complexity figures, function and class counts and the average
 * function length as plain values.
 */
package com.seldaro.ai.parser

data class FileMetrics(
    val totalLines: Int,
    val codeLines: Int,
    val commentLines: Int,
    val blankLines: Int,
    val cyclomaticComplexity: Int,
    val maxFunctionComplexity: Int,
    val functionCount: Int,
    val classCount: Int,
    val avgFunctionLength: Double,
)
