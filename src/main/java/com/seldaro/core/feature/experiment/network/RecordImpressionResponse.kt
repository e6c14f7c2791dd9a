/*
 * Serializable reply to recording an impression, with a status, a message and an optional
 * experiment payload.
 */
package com.seldaro.core.feature.experiment.network

import com.seldaro.core.feature.experiment.model.Experiment
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a reply that omits any of them still decodes.
 */
@Serializable
data class RecordImpressionResponse(
    val status: String = "",
    val message: String = "",
    val payload: Experiment? = null,
)
