/*
 * Holds one chunk row: id, kind, optional name, line span and a content preview.
 */
package com.seldaro.ai.db

data class ListChunks(
    val id: Long,
    val kind: String,
    val name: String?,
    val startLine: Long,
    val endLine: Long,
    val contentPreview: String
)
