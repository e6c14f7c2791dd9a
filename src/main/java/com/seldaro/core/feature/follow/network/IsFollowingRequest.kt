/*
 * Serializable request pairing follower and following ids, each defaulting to an empty string.
 */
package com.seldaro.core.feature.follow.network

import kotlinx.serialization.Serializable

@Serializable
data class IsFollowingRequest(
    val followerId: String = "",
    val followingId: String = ""
)
