/*
 * Serializable reply to a feature flag update whose fields fall back to empty strings or a null
 * FeatureFlag when absent.
 */
package com.seldaro.core.feature.experiment.network

import com.seldaro.core.feature.experiment.model.FeatureFlag
import kotlinx.serialization.Serializable

@Serializable
internal data class UpdateFeatureFlagResponse(
    val status: String = "",
    val message: String = "",
    val payload: FeatureFlag? = null
)
