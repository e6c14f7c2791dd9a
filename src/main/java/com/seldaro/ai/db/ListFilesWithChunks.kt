/*
 * Same shape as ListFilesBasic, but it carries a chunk count in place of the symbol count.
 */
package com.seldaro.ai.db

data class ListFilesWithChunks(
    val id: Long,
    val relativePath: String,
    val fullPath: String,
    val language: String?,
    val sizeBytes: Long?,
    val chunkCount: Long
)
