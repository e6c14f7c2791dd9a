/*
 * Kotlinx-serializable wrapper holding a status, a message and an optional RecommendationConfig
 * payload.
 */
package com.seldaro.core.feature.recommendation.network

import com.seldaro.core.feature.recommendation.model.RecommendationConfig
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding succeeds when keys are absent.
 */
@Serializable
data class CreateRecommendationConfigResponse(
    val status: String = "",
    val message: String = "",
    val payload: RecommendationConfig? = null,
)
