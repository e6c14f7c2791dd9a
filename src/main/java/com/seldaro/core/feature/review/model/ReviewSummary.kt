package com.seldaro.core.feature.review.model

import kotlinx.serialization.Serializable

/** Review totals for one product: average rating, count and count per star (1..5). */
@Serializable
data class ReviewSummary(
    val productId: String = "",
    val averageRating: Double = 0.0,
    val totalReviews: Int = 0,
    val ratingDistribution: Map<Int, Int> = emptyMap(),
)
