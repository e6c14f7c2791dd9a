/*
 * Holds follow-related state in four StateFlows (followers, following, stats and an is-following
 * flag), each exposed read-only while writes go through this class's methods. The update methods
 * replace a whole value at once, while the granular methods read the current value, build a new
 * list or stats copy from it, and assign that back. clear() returns all four flows to their
 * starting values. shared() looks the instance up in Koin's root scope.
 */
package com.seldaro.commerce.feature.follow.repository

import com.seldaro.core.extension.preserveBase
import com.seldaro.core.feature.follow.model.Follow
import com.seldaro.core.feature.follow.model.FollowStats
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.koin.mp.KoinPlatform

class FollowRepository {

    // ---- Follower List ----
    private val _followersList = MutableStateFlow<List<Follow>>(emptyList())
    val followersList: StateFlow<List<Follow>> = _followersList

    // ---- Following List ----
    private val _followingList = MutableStateFlow<List<Follow>>(emptyList())
    val followingList: StateFlow<List<Follow>> = _followingList

    // ---- Stats ----
    private val _stats = MutableStateFlow(FollowStats())
    val stats: StateFlow<FollowStats> = _stats

    // ---- Follow Status ----
    private val _isFollowing = MutableStateFlow(false)
    val isFollowing: StateFlow<Boolean> = _isFollowing

    // ---- Update Methods ----

    fun updateFollowersList(followers: List<Follow>) {
        _followersList.value = followers
    }

    fun updateFollowingList(following: List<Follow>) {
        _followingList.value = following
    }

    fun updateStats(newStats: FollowStats) {
        _stats.value = newStats
    }

    fun updateIsFollowing(following: Boolean) {
        _isFollowing.value = following
    }

    // ---- Granular Mutations ----

    fun addFollower(follow: Follow) {
        // Appends without checking for an existing entry, so adding the same follow twice leaves
        // two entries in the list.
        _followersList.value = _followersList.value + follow
    }

    fun removeFollower(followerId: String) {
        // Drops every entry whose followerId matches. An id with no match leaves the list contents
        // unchanged.
        _followersList.value = _followersList.value.filterNot { it.followerId == followerId }
    }

    fun addFollowing(follow: Follow) {
        _followingList.value = _followingList.value + follow
    }

    fun removeFollowing(followingId: String) {
        // Matching here uses featureObjectId, unlike removeFollower, which matches on followerId.
        _followingList.value = _followingList.value.filterNot { it.featureObjectId == followingId }
    }

    fun incrementFollowerCount() {
        // The copy is passed through preserveBase, with the stats from before the increment as its
        // argument.
        _stats.value = _stats.value.copy(followerCount = _stats.value.followerCount + 1).preserveBase(_stats.value)
    }

    fun decrementFollowerCount() {
        // The count is clamped at zero: a count of 3 becomes 2, and a count of 0 stays 0.
        _stats.value = _stats.value.copy(followerCount = maxOf(0, _stats.value.followerCount - 1)).preserveBase(_stats.value)
    }

    // ---- Full Reset ----

    fun clear() {
        _followersList.value = emptyList()
        _followingList.value = emptyList()
        _stats.value = FollowStats()
        _isFollowing.value = false
    }

    // ---- Shared Instance Access ----

    companion object {
        /**
         * Resolves from Koin's root scope on every call, so a FollowRepository must already be
         * registered there before the first call.
         */
        fun shared(): FollowRepository = KoinPlatform.getKoin().scopeRegistry.rootScope.get()
    }
}
