package com.seldaro.ai.agent

import kotlinx.serialization.Serializable

/**
 * Record of a file edit: the file's content before the edit (if known) and the content written by it.
 */
@Serializable
data class CheckpointedEdit(
    val id: String,
    val filePath: String,
    val originalContent: String? = null,
    val newContent: String,
    val rationale: String? = null,
    val createdAtMs: Long = 0L,
)
