/*
 * One git blame line; the blame parser shortens commitHash to eight characters.
 */
package com.seldaro.ai.indexer

data class BlameLine(
    val lineNumber: Int,
    val commitHash: String,
    val author: String,
    val timestamp: Long,
    val content: String,
)
