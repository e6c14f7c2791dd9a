package com.seldaro.ai.db

/**
 * Query result for listFilesWithDirectory
 */
data class ListFilesWithDirectory(
    val id: Long,
    val relativePath: String,
    val fullPath: String,
    val language: String?,
    val sizeBytes: Long?,
    val symbolCount: Long
)
