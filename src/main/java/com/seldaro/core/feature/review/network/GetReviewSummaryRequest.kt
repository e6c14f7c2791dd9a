/*
 * Serializable request body carrying the id of the product whose review summary is requested.
 */
package com.seldaro.core.feature.review.network

import kotlinx.serialization.Serializable

@Serializable
data class GetReviewSummaryRequest(
    val productId: String = ""
)
