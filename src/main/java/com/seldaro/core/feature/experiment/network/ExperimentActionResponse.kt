/*
 * Serializable action result whose status, message and optional Experiment payload all have
 * defaults, so absent JSON keys still decode.
 */
package com.seldaro.core.feature.experiment.network

import com.seldaro.core.feature.experiment.model.Experiment
import kotlinx.serialization.Serializable

@Serializable
data class ExperimentActionResponse(
    val status: String = "",
    val message: String = "",
    val payload: Experiment? = null
)
