package com.seldaro.core.feature.follow.network

import kotlinx.serialization.Serializable

// -------------------------------------------------------------------------
// DTO : Is-Following
// -------------------------------------------------------------------------
@Serializable
data class IsFollowingResponse(
    val status: String = "",
    val message: String = "",
    val isFollowing: Boolean = false
)
