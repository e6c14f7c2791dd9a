package com.seldaro.core.feature.follow.network

import kotlinx.serialization.Serializable

/**
 * Request DTO for fetching a paged list of profiles that a specific follower is following.
 *
 * @property followerId The id of the follower whose following list we want.
 */
@Serializable
data class GetFollowingRequest(
    val followerId: String = "",
    val page: Int = 1,
    val limit: Int = 20,
)
