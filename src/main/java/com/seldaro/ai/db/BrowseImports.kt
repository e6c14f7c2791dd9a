package com.seldaro.ai.db

/** Import with resolved file context. */
data class BrowseImports(
    val id: Long,
    val fileId: Long,
    val importedName: String,
    val importedPath: String?,
    val kind: String?,
    val relativePath: String,
)
