/*
 * Serializable checkpoint holding a format version, which defaults to 1, and a list of
 * checkpointed edits.
 */
package com.seldaro.ai.agent

import kotlinx.serialization.Serializable

@Serializable
internal data class PendingEditsCheckpointFile(
    val version: Int = 1,
    val edits: List<CheckpointedEdit> = emptyList(),
)
