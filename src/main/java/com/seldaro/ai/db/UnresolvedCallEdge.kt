package com.seldaro.ai.db

/** Slim projection of an unresolved `call_edges` row needing resolution. */
data class UnresolvedCallEdge(
    val edgeId: Long,
    val callerFileId: Long,
    val calleeName: String,
)
