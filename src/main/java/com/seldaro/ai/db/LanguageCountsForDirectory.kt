/*
 * Pairs a Long count with a language string that may be null.
 */
package com.seldaro.ai.db

data class LanguageCountsForDirectory(
    val language: String?,
    val count: Long,
)
