/*
 * Bundles per-directory overviews with overall file and symbol counts.
 */
package com.seldaro.ai.model

data class ProjectOverview(
    val directories: List<DirectoryOverview>,
    val totalFiles: Int,
    val totalSymbols: Int,
)
