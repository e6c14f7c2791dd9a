package com.seldaro.core.feature.recommendation.network

import com.seldaro.core.feature.recommendation.model.RecommendationAlgorithm
import kotlinx.serialization.Serializable

/**
 * Only id and businessId are required; a missing algorithm decodes as SIMILAR_PRODUCTS.
 */
@Serializable
data class UpdateRecommendationConfigRequest(
    val id: String,
    val businessId: String,
    val algorithm: RecommendationAlgorithm = RecommendationAlgorithm.SIMILAR_PRODUCTS,
    val maxItems: Int? = null,
    val isActive: Boolean? = null
)
