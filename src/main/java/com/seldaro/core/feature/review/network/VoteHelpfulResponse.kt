/*
 * Decodes the reply to a helpful vote; absent fields fall back to empty strings and a null review.
 */
package com.seldaro.core.feature.review.network

import com.seldaro.core.feature.review.model.ProductReview
import kotlinx.serialization.Serializable

@Serializable
data class VoteHelpfulResponse(
    val status: String = "",
    val message: String = "",
    val payload: ProductReview? = null,
)
