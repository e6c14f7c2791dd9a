/*
 * Request body asking for one user's product recommendations within a business.
 */
package com.seldaro.core.feature.recommendation.network

import com.seldaro.core.feature.recommendation.model.RecommendationAlgorithm
import kotlinx.serialization.Serializable

/**
 * When decoding, absent algorithm and limit fields take null and 10.
 */
@Serializable
data class GetRecommendationsForUserRequest(
    val businessId: String,
    val userId: String,
    val algorithm: RecommendationAlgorithm? = null,
    val limit: Int = 10,
)
