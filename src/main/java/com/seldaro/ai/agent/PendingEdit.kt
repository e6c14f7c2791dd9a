package com.seldaro.ai.agent

/**
 * One file edit and its current status.
 */
data class PendingEdit(
    val id: String,
    val filePath: String,
    val originalContent: String?,
    val newContent: String,
    val rationale: String?,
    val createdAtMs: Long,
    val status: Status = Status.Pending,
) {
    enum class Status { Pending, Applied, Reverted }
}
