package com.seldaro.ai.db

/**
 * Search Text with Directory Filter output.
 */
data class SearchTextWithDirectory(
    val id: Long,
    val relativePath: String,
    val fullPath: String,
    val language: String?
)
