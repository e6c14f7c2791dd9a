/*
 * Declares six follow-feature operations in a callback style. Each takes a request object and
 * hands a nullable response to onResult instead of returning a value or suspending.
 */
package com.seldaro.commerce.feature.follow.network

import com.seldaro.core.feature.follow.network.FollowRequest
import com.seldaro.core.feature.follow.network.FollowResponse
import com.seldaro.core.feature.follow.network.GetFollowersRequest
import com.seldaro.core.feature.follow.network.GetFollowersResponse
import com.seldaro.core.feature.follow.network.GetFollowingRequest
import com.seldaro.core.feature.follow.network.GetFollowingResponse
import com.seldaro.core.feature.follow.network.GetStatsRequest
import com.seldaro.core.feature.follow.network.GetStatsResponse
import com.seldaro.core.feature.follow.network.IsFollowingRequest
import com.seldaro.core.feature.follow.network.IsFollowingResponse
import com.seldaro.core.feature.follow.network.UnfollowRequest
import com.seldaro.core.feature.follow.network.UnfollowResponse

/** Network operations for the follow feature. */
interface IFollowNetwork {
    fun follow(request: FollowRequest, onResult: (FollowResponse?) -> Unit)

    fun unfollow(request: UnfollowRequest, onResult: (UnfollowResponse?) -> Unit)

    fun getFollowers(request: GetFollowersRequest, onResult: (GetFollowersResponse?) -> Unit)

    fun getFollowing(request: GetFollowingRequest, onResult: (GetFollowingResponse?) -> Unit)

    fun getStats(request: GetStatsRequest, onResult: (GetStatsResponse?) -> Unit)

    /**
     * Same parameter shape as the suspend FollowNetwork.isFollowing extension. That extension
     * passes null for blank bodies, failed statuses, thrown errors and JSON null replies.
     */
    fun isFollowing(request: IsFollowingRequest, onResult: (IsFollowingResponse?) -> Unit)
}
