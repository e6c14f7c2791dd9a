/*
 * Serializable page of Follow records with status, message and paging counts; absent keys decode
 * to their defaults, so a missing payload becomes an empty list.
 */
package com.seldaro.core.feature.follow.network

import com.seldaro.core.feature.follow.model.Follow
import kotlinx.serialization.Serializable

@Serializable
data class GetFollowersResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<Follow> = emptyList(),
    val total: Int = 0,
    val page: Int = 1,
    val limit: Int = 20
)
