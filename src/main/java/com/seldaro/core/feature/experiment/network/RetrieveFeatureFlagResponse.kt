package com.seldaro.core.feature.experiment.network

import com.seldaro.core.feature.experiment.model.FeatureFlag
import kotlinx.serialization.Serializable

/** Response of the retrieve feature flag from server */

@Serializable
internal data class RetrieveFeatureFlagResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<FeatureFlag> = emptyList()
)
