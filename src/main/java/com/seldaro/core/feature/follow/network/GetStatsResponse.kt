/*
 * Serializable response with status and message strings; the FollowStats payload defaults to null
 * when absent.
 */
package com.seldaro.core.feature.follow.network

import com.seldaro.core.feature.follow.model.FollowStats
import kotlinx.serialization.Serializable

@Serializable
data class GetStatsResponse(
    val status: String = "",
    val message: String = "",
    val payload: FollowStats? = null
)
