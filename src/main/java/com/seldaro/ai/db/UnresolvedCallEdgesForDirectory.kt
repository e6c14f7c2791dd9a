/*
 * Carries one call edge's id, the id of its calling file, and the callee's name as text.
 */
package com.seldaro.ai.db

data class UnresolvedCallEdgesForDirectory(
    val id: Long,
    val callerFileId: Long,
    val calleeName: String,
)
