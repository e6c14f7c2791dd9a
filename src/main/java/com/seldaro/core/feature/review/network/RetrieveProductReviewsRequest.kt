/*
 * Serializable paged query for a product's reviews, which defaults to page 1 and limit 20 when
 * those values are not set.
 */
package com.seldaro.core.feature.review.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveProductReviewsRequest(
    val productId: String = "",
    val businessId: String = "",
    val userId: String = "",
    val page: Int = 1,
    val limit: Int = 20
)
