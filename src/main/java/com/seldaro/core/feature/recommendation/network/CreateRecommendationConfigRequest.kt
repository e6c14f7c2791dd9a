/*
 * Serializable request that creates a business's recommendation config; only businessId must be
 * given, and the other fields fall back to similar products, ten items and active.
 */
package com.seldaro.core.feature.recommendation.network

import com.seldaro.core.feature.recommendation.model.RecommendationAlgorithm
import kotlinx.serialization.Serializable

@Serializable
data class CreateRecommendationConfigRequest(
    val businessId: String,
    val algorithm: RecommendationAlgorithm = RecommendationAlgorithm.SIMILAR_PRODUCTS,
    val maxItems: Int = 10,
    val isActive: Boolean = true
)
