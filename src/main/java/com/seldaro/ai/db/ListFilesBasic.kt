/*
 * One file row with both paths, optional language and size, and a symbol count.
 */
package com.seldaro.ai.db

data class ListFilesBasic(
    val id: Long,
    val relativePath: String,
    val fullPath: String,
    val language: String?,
    val sizeBytes: Long?,
    val symbolCount: Long
)
