/*
 * Serializable request that sets a review's moderation status by its id; the status defaults to
 * PENDING when not given.
 */
package com.seldaro.core.feature.review.network

import com.seldaro.core.feature.review.model.ReviewStatus
import kotlinx.serialization.Serializable

@Serializable
data class ModerateProductReviewRequest(
    val id: String = "",
    val status: ReviewStatus = ReviewStatus.PENDING
)
