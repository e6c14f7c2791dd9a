/*
 * Serializable paging request for the followers of followingId, defaulting to page 1 with 20 per
 * page.
 */
package com.seldaro.core.feature.follow.network

import kotlinx.serialization.Serializable

@Serializable
data class GetFollowersRequest(
    val followingId: String = "",
    val page: Int = 1,
    val limit: Int = 20
)
