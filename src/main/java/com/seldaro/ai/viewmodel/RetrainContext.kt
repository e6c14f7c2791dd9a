package com.seldaro.ai.viewmodel

import kotlinx.serialization.json.JsonObject

/**
 * What is known about the parent run when the user retrains from it.
 */
data class RetrainContext(
    val parentJobId: String,
    val parentModelId: String?,
    /** The parent run's training dataset entry, or null if it had none. */
    val originalTrain: JsonObject?,
    /** Format of the parent's dataset, or null if unknown. */
    val originalFormat: String?,
)
