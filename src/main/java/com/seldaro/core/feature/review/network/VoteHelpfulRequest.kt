/*
 * Serializable pair of review id and user id, each defaulting to empty.
 */
package com.seldaro.core.feature.review.network

import kotlinx.serialization.Serializable

@Serializable
data class VoteHelpfulRequest(
    val reviewId: String = "",
    val userId: String = "",
)
