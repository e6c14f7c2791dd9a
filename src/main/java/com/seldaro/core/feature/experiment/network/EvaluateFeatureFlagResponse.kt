/*
 * Holds a decoded feature flag evaluation reply; every field has a default, so missing JSON keys
 * still decode.
 */
package com.seldaro.core.feature.experiment.network

import kotlinx.serialization.Serializable

@Serializable
internal data class EvaluateFeatureFlagResponse(
    val status: String = "",
    val message: String = "",
    val enabled: Boolean = false,
    val variantConfig: String = ""
)
