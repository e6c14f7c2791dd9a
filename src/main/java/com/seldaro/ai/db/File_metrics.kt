/*
 * Holds counts of lines, functions and classes, complexity figures and a fractional average
 * function length, all tied to one file id.
 */
package com.seldaro.ai.db

data class File_metrics(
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
    val avgFunctionLength: Double
)
