/*
 * Query result row with an id, relative and full paths, and a language that may be null.
 */
package com.seldaro.ai.db

data class SearchTextWithLanguage(
    val id: Long,
    val relativePath: String,
    val fullPath: String,
    val language: String?
)
