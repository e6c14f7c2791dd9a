package com.seldaro.ai.training

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** Full detail of one training job. */
@Serializable
data class TrainingJobDetail(
    val summary: TrainingJobSummary,
    val spec: JsonObject? = null,
    val export: JsonObject? = null,
    val resolved: JsonObject? = null,
    val artifacts: List<JobArtifact> = emptyList(),
    val attempts: List<JobAttemptInfo> = emptyList(),
)
