/*
 * Moderation reply holding a status, a message and an optional review; the defaults let decoding
 * succeed when fields are absent.
 */
package com.seldaro.core.feature.review.network

import com.seldaro.core.feature.review.model.ProductReview
import kotlinx.serialization.Serializable

@Serializable
data class ModerateProductReviewResponse(
    val status: String = "",
    val message: String = "",
    val payload: ProductReview? = null
)
