/*
 * Carries the same fields as ListEmbeddingsAll; in this data class, equals compares the vector
 * array by reference, not by content.
 */
package com.seldaro.ai.db

data class ListEmbeddingsAllPaged(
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
