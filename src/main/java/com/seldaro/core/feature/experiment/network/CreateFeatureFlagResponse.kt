package com.seldaro.core.feature.experiment.network

import com.seldaro.core.feature.experiment.model.FeatureFlag
import kotlinx.serialization.Serializable

/**
 * Response returned after creating a feature flag.
 *
 * Envelope shape: `{ "status": "...", "message": "...", "payload": { ... } }`.
 */
@Serializable
public data class CreateFeatureFlagResponse(
    val status: String = "",
    val message: String = "",
    val payload: FeatureFlag? = null
)
