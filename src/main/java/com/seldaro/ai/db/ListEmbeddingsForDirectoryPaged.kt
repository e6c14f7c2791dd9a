/*
 * Carries the same eleven fields as ListEmbeddingsForDirectory: one chunk's embedding bytes, line
 * span, snippet and source file.
 */
package com.seldaro.ai.db

data class ListEmbeddingsForDirectoryPaged(
    val chunkId: Long,
    val model: String,
    val dims: Long,
    val vector: ByteArray,
    val startLine: Long,
    val endLine: Long,
    val name: String?,
    val snippet: String,
    val fullPath: String,
    val relativePath: String,
    val language: String?
)
