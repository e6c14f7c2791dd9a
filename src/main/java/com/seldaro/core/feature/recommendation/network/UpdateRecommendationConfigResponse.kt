/*
 * Holds the decoded reply to a recommendation config update; defaults let replies missing status,
 * message or payload still deserialize.
 */
package com.seldaro.core.feature.recommendation.network

import com.seldaro.core.feature.recommendation.model.RecommendationConfig
import kotlinx.serialization.Serializable

@Serializable
data class UpdateRecommendationConfigResponse(
    val status: String = "",
    val message: String = "",
    val payload: RecommendationConfig? = null
)
