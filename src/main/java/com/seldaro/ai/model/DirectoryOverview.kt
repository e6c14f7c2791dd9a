/*
 * Immutable summary of one indexed directory, including file counts per language.
 */
package com.seldaro.ai.model

import kotlin.time.Instant

data class DirectoryOverview(
    val name: String,
    val path: String,
    val fileCount: Int,
    val languageCounts: Map<String, Int>,
    val symbolCount: Int,
    val lastIndexed: Instant?
)
