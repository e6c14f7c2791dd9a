/*
 * Holds the follow API path and the string action codes for follow requests, all as compile-time
 * constants.
 */
package com.seldaro.core.feature.follow.event

object FollowEvent {

    const val api = "/api/follow/"

    const val follow = "FOLLOW"
    const val unfollow = "UNFOLLOW"
    const val isFollowing = "IS_FOLLOWING"
    const val getFollowers = "GET_FOLLOWERS"
    const val getFollowing = "GET_FOLLOWING"
    const val getStats = "GET_STATS"
}
