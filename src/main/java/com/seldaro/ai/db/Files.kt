/*
 * Holds a file's directory id, paths, content, language, size, timestamps and content hash; every
 * field after the paths is nullable.
 */
package com.seldaro.ai.db

data class Files(
    val id: Long,
    val directoryId: Long,
    val relativePath: String,
    val fullPath: String,
    val content: String?,
    val language: String?,
    val sizeBytes: Long?,
    val modifiedDate: Long?,
    val lastIndexed: Long?,
    val contentHash: String?
)
