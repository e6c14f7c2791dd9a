/*
 * Carries one chunk of text with its line span, kind, optional name, and both full and relative
 * file paths.
 */
package com.seldaro.ai.model

data class ChunkResult(
    val content: String,
    val startLine: Int,
    val endLine: Int,
    val kind: String,
    val name: String?,
    val fullPath: String,
    val relativePath: String
)
