/*
 * Serializable request naming the review to delete and its product; both ids default to empty
 * strings.
 */
package com.seldaro.core.feature.review.network

import kotlinx.serialization.Serializable

@Serializable
data class DeleteProductReviewRequest(
    val id: String = "",
    val productId: String = ""
)
