/*
 * Holds the paged request body for one business's feature flags.
 */
package com.seldaro.core.feature.experiment.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only businessId is required; page starts at 0 and limit at 50.
 */
@Serializable
data class RetrieveFeatureFlagRequest(
    @SerialName("businessId")
    val businessId: String,
    @SerialName("page")
    val page: Int = 0,
    @SerialName("limit")
    val limit: Int = 50
)
