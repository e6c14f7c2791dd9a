/*
 * Serializable request naming a business and a product to fetch recommendations for.
 */
package com.seldaro.core.feature.recommendation.network

import com.seldaro.core.feature.recommendation.model.RecommendationAlgorithm
import kotlinx.serialization.Serializable

/**
 * Only businessId and productId are required; algorithm may be null and limit defaults to 10.
 */
@Serializable
data class GetRecommendationsForProductRequest(
    val businessId: String,
    val productId: String,
    val algorithm: RecommendationAlgorithm? = null,
    val limit: Int = 10,
)
