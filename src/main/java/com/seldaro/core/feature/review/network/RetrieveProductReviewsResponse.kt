/*
 * Holds a decoded product-review response: a status, a message and the ProductReview items.
 */
package com.seldaro.core.feature.review.network

import com.seldaro.core.feature.review.model.ProductReview
import kotlinx.serialization.Serializable

/**
 * Each field has a default, so decoding still succeeds when the input leaves that field out.
 */
@Serializable
data class RetrieveProductReviewsResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<ProductReview> = emptyList()
)
