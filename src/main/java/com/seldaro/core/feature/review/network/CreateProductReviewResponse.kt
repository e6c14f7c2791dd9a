/*
 * Serializable reply to creating a review: missing fields decode to empty strings and a null
 * review payload.
 */
package com.seldaro.core.feature.review.network

import com.seldaro.core.feature.review.model.ProductReview
import kotlinx.serialization.Serializable

@Serializable
data class CreateProductReviewResponse(
    val status: String = "",
    val message: String = "",
    val payload: ProductReview? = null
)
