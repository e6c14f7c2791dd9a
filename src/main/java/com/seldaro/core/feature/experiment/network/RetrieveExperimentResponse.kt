/*
 * Carries a server reply with a status, a message and a list of experiments, decoded through
 * kotlinx.serialization.
 */
package com.seldaro.core.feature.experiment.network

import com.seldaro.core.feature.experiment.model.Experiment
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has an empty default, so a reply missing any key still decodes.
 */
@Serializable
data class RetrieveExperimentResponse(
    @SerialName("status")
    val status: String = "",
    @SerialName("message")
    val message: String = "",
    @SerialName("payload")
    val payload: List<Experiment> = listOf()
)
