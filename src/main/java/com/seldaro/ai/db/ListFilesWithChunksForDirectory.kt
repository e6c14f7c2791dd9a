package com.seldaro.ai.db

/**
 * Query result for listFilesWithChunksForDirectory
 */
data class ListFilesWithChunksForDirectory(
    val id: Long,
    val relativePath: String,
    val fullPath: String,
    val language: String?,
    val sizeBytes: Long?,
    val chunkCount: Long
)
