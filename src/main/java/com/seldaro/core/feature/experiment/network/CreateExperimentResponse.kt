/*
 * Serializable reply with status, message and an optional Experiment; defaults let decoding
 * succeed when keys are missing.
 */
package com.seldaro.core.feature.experiment.network

import com.seldaro.core.feature.experiment.model.Experiment
import kotlinx.serialization.Serializable

@Serializable
data class CreateExperimentResponse(
    val status: String = "", val message: String = "", val payload: Experiment? = null
)
