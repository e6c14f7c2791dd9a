package com.seldaro.core.feature.review.network

import kotlinx.serialization.Serializable

/** New review of [productId] by [userId]. */
@Serializable
data class CreateProductReviewRequest(
    val productId: String = "",
    val businessId: String = "",
    val userId: String = "",
    val userName: String = "",
    val rating: Int = 0,
    val title: String = "",
    val comment: String = "",
    val images: List<String> = emptyList(),
)
