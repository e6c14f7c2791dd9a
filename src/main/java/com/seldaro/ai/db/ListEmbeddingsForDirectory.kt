/*
 * Row pairing one chunk's raw embedding bytes and model with its line range, snippet and file
 * paths.
 */
package com.seldaro.ai.db

data class ListEmbeddingsForDirectory(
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
