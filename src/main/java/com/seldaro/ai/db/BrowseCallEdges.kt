package com.seldaro.ai.db

/** A call edge together with its caller's name and file path. */
data class BrowseCallEdges(
    val id: Long,
    val callerSymbolId: Long,
    val calleeName: String,
    val calleeSymbolId: Long?,
    val lineNumber: Long,
    val callerName: String,
    val relativePath: String,
)
