/*
 * Holds one chunk row with its full content in place of a preview.
 */
package com.seldaro.ai.db

data class ListChunksForFile(
    val id: Long,
    val kind: String,
    val name: String?,
    val startLine: Long,
    val endLine: Long,
    val content: String
)
