package com.seldaro.ai.db

/** Dependency with resolved file paths. */
data class BrowseFileDependencies(
    val id: Long,
    val sourceFileId: Long,
    val targetFileId: Long,
    val sourcePath: String,
    val targetPath: String,
)
