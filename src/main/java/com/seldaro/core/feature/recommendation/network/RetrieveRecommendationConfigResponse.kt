/*
 * Decodes a reply holding a status, a message and a list of RecommendationConfig entries.
 */
package com.seldaro.core.feature.recommendation.network

import com.seldaro.core.feature.recommendation.model.RecommendationConfig
import kotlinx.serialization.Serializable

/**
 * Each field has a default, so missing keys decode as empty instead of failing.
 */
@Serializable
data class RetrieveRecommendationConfigResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<RecommendationConfig> = emptyList()
)
