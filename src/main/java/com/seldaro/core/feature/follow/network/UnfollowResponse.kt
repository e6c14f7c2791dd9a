/*
 * Models the status and message returned after an unfollow request.
 */
package com.seldaro.core.feature.follow.network

import kotlinx.serialization.Serializable

/**
 * Absent JSON fields decode to empty strings.
 */
@Serializable
data class UnfollowResponse(
    val status: String = "",
    val message: String = ""
)
