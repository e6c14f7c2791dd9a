package com.seldaro.core.feature.recommendation.network

import com.seldaro.core.feature.recommendation.model.RecommendationAlgorithm
import kotlinx.serialization.Serializable

/**
 * Only id and businessId are required; a missing algorithm stays null and is left out of the body.
 */
@Serializable
data class UpdateRecommendationConfigRequest(
    val id: String,
    val businessId: String,
    val algorithm: RecommendationAlgorithm? = null,
    val maxItems: Int? = null,
    val isActive: Boolean? = null
)
