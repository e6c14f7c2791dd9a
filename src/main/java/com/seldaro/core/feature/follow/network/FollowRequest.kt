/*
 * Serializable payload naming a follower and a followed entity, with page and limit for paging;
 * absent fields decode to their defaults.
 */
package com.seldaro.core.feature.follow.network

import kotlinx.serialization.Serializable

@Serializable
data class FollowRequest(
    val followerId: String = "",
    val followerName: String = "",
    val followingId: String = "",
    val followingName: String = "",
    val followingType: String = "BUSINESS",
    val page: Int = 1,
    val limit: Int = 20
)
