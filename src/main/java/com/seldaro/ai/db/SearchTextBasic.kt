package com.seldaro.ai.db

/**
 * Search Text Basic output.
 */
data class SearchTextBasic(
    val id: Long,
    val relativePath: String,
    val fullPath: String,
    val language: String?
)
