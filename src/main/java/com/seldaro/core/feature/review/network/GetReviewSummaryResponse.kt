/*
 * Serializable reply holding status and message strings and a ReviewSummary payload that defaults
 * to null.
 */
package com.seldaro.core.feature.review.network

import com.seldaro.core.feature.review.model.ReviewSummary
import kotlinx.serialization.Serializable

@Serializable
data class GetReviewSummaryResponse(
    val status: String = "",
    val message: String = "",
    val payload: ReviewSummary? = null
)
