/*
 * Decoded reply carrying a status, a message and an optional Experiment.
 */
package com.seldaro.core.feature.experiment.network

import com.seldaro.core.feature.experiment.model.Experiment
import kotlinx.serialization.Serializable

/**
 * Defaults let missing JSON keys decode as empty strings or a null payload.
 */
@Serializable
data class UpdateExperimentResponse(
    val status: String = "",
    val message: String = "",
    val payload: Experiment? = null
)
