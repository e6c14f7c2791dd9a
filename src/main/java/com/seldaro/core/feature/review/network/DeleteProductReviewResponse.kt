/*
 * Serializable reply to a review deletion with only status and message, each defaulting to empty.
 */
package com.seldaro.core.feature.review.network

import kotlinx.serialization.Serializable

@Serializable
data class DeleteProductReviewResponse(
    val status: String = "",
    val message: String = ""
)
