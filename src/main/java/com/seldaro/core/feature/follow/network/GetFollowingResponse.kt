package com.seldaro.core.feature.follow.network

import com.seldaro.core.feature.follow.model.Follow
import kotlinx.serialization.Serializable

/**
 * Response DTO for a paged list of profiles a specific follower is following.
 */
@Serializable
data class GetFollowingResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<Follow> = emptyList(),
    val total: Int = 0,
    val page: Int = 1,
    val limit: Int = 20,
)
