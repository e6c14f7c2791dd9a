/*
 * Response envelope carrying a status, a message and the recommended products.
 */
package com.seldaro.core.feature.recommendation.network

import com.seldaro.core.feature.recommendation.model.ProductRecommendation
import kotlinx.serialization.Serializable

/**
 * Absent keys decode to empty strings or an empty list.
 */
@Serializable
data class GetRecommendationsResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<ProductRecommendation> = emptyList(),
)
