package com.seldaro.core.feature.experiment.network

import kotlinx.serialization.Serializable

/**
 * Request body for evaluating the feature flag identified by [key] within a business.
 */
@Serializable
public data class EvaluateFeatureFlagRequest(
    val businessId: String,
    val key: String,
    val userId: String = ""
)
