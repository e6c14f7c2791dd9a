/*
 * Describes the reply to a conversion report; defaults let missing status, message or payload keys
 * still decode.
 */
package com.seldaro.core.feature.experiment.network

import com.seldaro.core.feature.experiment.model.Experiment
import kotlinx.serialization.Serializable

@Serializable
data class RecordConversionResponse(
    val status: String = "",
    val message: String = "",
    val payload: Experiment? = null
)
