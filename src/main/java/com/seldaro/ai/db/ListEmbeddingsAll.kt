/*
 * Joins a chunk's embedding, as raw vector bytes with model and dimension count, to its line span,
 * snippet, paths and optional language.
 */
package com.seldaro.ai.db

data class ListEmbeddingsAll(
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
