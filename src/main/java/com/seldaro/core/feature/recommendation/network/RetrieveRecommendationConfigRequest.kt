/*
 * Serializable request body whose only content is the business id.
 */
package com.seldaro.core.feature.recommendation.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveRecommendationConfigRequest(
    val businessId: String
)
