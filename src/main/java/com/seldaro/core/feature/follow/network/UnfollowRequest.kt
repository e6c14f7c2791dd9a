package com.seldaro.core.feature.follow.network

import kotlinx.serialization.Serializable

// -------------------------------------------------------------------------
// DTO : Unfollow
// -------------------------------------------------------------------------
@Serializable
data class UnfollowRequest(
    val followerId: String = "",
    val followingId: String = ""
)
