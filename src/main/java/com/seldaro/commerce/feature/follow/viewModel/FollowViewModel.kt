/*
 * Connects the follow screens to the follow service. Each public method builds a request, calls
 * FollowNetwork inside the inherited coroutine scope, and writes the result into FollowRepository,
 * whose StateFlows are exposed here unchanged. follow and unfollow change the follow flag and
 * follower count before the call and undo both if the reply is not a success, so the UI reacts at
 * once. The two list fetches and checkIsFollowing reset to empty or false on failure, while
 * getStats keeps the previous stats. A reply counts as success only when its status is exactly
 * "SUCCESS" or "Success", so "success" or a null response fails.
 */
package com.seldaro.commerce.feature.follow.viewModel

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.business.feature.business.handler.BusinessHandler
import com.seldaro.commerce.feature.alert.handler.AlertHandler
import com.seldaro.commerce.feature.follow.network.FollowNetwork
import com.seldaro.commerce.feature.follow.repository.FollowRepository
import com.seldaro.core.app.AppViewModel
import com.seldaro.core.feature.follow.model.Follow
import com.seldaro.core.feature.follow.model.FollowStats
import com.seldaro.core.feature.follow.network.FollowRequest
import com.seldaro.core.feature.follow.network.GetFollowersRequest
import com.seldaro.core.feature.follow.network.GetFollowingRequest
import com.seldaro.core.feature.follow.network.GetStatsRequest
import com.seldaro.core.feature.follow.network.IsFollowingRequest
import com.seldaro.core.feature.follow.network.UnfollowRequest
import com.seldaro.core.log.SeldaroLogger
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform

/**
 * FollowViewModel
 * ViewModel for managing follow data and operations
 */
class FollowViewModel : AppViewModel() {

    // Resolved from the Koin root scope
    private val repository: FollowRepository = KoinPlatform.getKoin().scopeRegistry.rootScope
        .get(FollowRepository::class, null, null)

    // Expose repository data
    val followersList: StateFlow<List<Follow>>
        get() = repository.followersList

    /**
     * Replaced wholesale by getFollowing, appended to by a successful follow and filtered by a
     * successful unfollow.
     */
    val followingList: StateFlow<List<Follow>>
        get() = repository.followingList

    /**
     * Written here only by getStats, and only when a successful reply carries a payload.
     */
    val stats: StateFlow<FollowStats>
        get() = repository.stats

    /**
     * Set locally by follow and unfollow before the server replies, and from the server by
     * checkIsFollowing.
     */
    val isFollowing: StateFlow<Boolean>
        get() = repository.isFollowing

    // ============================================================================
    // MARK:  - Network Operations
    // ============================================================================

    /**
     * Follow a business
     */
    fun follow(
        followingId: String,
        followingName: String,
        followingType: String = "BUSINESS",
        onComplete: (Boolean) -> Unit = {}
    ) {
        // Identity is read once and captured, so the request and the locally built Follow carry
        // the same values.
        val myUserId = AuthHandler.shared().userId
        val myUserName = AuthHandler.shared().userName

        // Empty ids return before any state changes, so nothing needs reverting; the names are not
        // checked.
        if (myUserId.isEmpty() || followingId.isEmpty()) {
            AlertHandler.shared().showAlert("Error", "Missing required information")
            onComplete(false)
            return
        }

        // Optimistically update UI
        repository.updateIsFollowing(true)
        // The flag and count change as a pair and are reverted as a pair in the failure branch
        // below.
        repository.incrementFollowerCount()

        scope.launch {
            val request = FollowRequest(
                followerId = myUserId,
                followerName = myUserName,
                followingId = followingId,
                followingName = followingName,
                followingType = followingType
            )

            // A null response takes the else branch, because the safe call makes status null.
            FollowNetwork.shared().follow(request) { response ->
                if (response?.status == "SUCCESS" || response?.status == "Success") {
                    // Add to following list
                    scope.launch {
                        // Built from the values sent in the request, not from the response.
                        val newFollow = Follow(
                            followerId = myUserId,
                            followerName = myUserName,
                            featureObjectId = followingId,
                            featureType = followingType,
                            followingName = followingName
                        )
                        // There is no check for an existing entry with the same featureObjectId,
                        // so two successful follows of one id leave two entries.
                        val updatedList = repository.followingList.value.toMutableList()
                        updatedList.add(newFollow)
                        repository.updateFollowingList(updatedList)
                    }

                    // This does not wait for the launched list update, so onComplete(true) can
                    // fire before followingList holds the new entry.
                    onComplete(true)
                } else {
                    // Revert optimistic updates
                    repository.updateIsFollowing(false)
                    repository.decrementFollowerCount()

                    // A fixed text is used when the response or its message is null.
                    AlertHandler.shared().showAlert(
                        "Error",
                        response?.message ?: "Failed to follow"
                    )
                    onComplete(false)
                }
            }
        }
    }

    /**
     * Unfollow a business
     */
    fun unfollow(followingId: String, onComplete: (Boolean) -> Unit = {}) {
        val myUserId = AuthHandler.shared().userId

        // Same guard as follow: empty ids stop the call with no state touched.
        if (myUserId.isEmpty() || followingId.isEmpty()) {
            AlertHandler.shared().showAlert("Error", "Missing required information")
            onComplete(false)
            return
        }

        // Optimistically update UI
        repository.updateIsFollowing(false)
        // Mirror of follow: flag false and count down now, restored in the failure branch.
        repository.decrementFollowerCount()

        scope.launch {
            val request = UnfollowRequest(
                followerId = myUserId,
                followingId = followingId
            )

            FollowNetwork.shared().unfollow(request) { response ->
                if (response?.status == "SUCCESS" || response?.status == "Success") {
                    // Remove from following list
                    scope.launch {
                        // Every entry with a matching featureObjectId is removed, including
                        // duplicates left by repeated follows.
                        val updatedList = repository.followingList.value.filter {
                            it.featureObjectId != followingId
                        }
                        repository.updateFollowingList(updatedList)
                    }

                    // As in follow, this can run before the filtered list is stored.
                    onComplete(true)
                } else {
                    // Revert optimistic updates
                    repository.updateIsFollowing(true)
                    repository.incrementFollowerCount()

                    AlertHandler.shared().showAlert(
                        "Error",
                        response?.message ?: "Failed to unfollow"
                    )
                    onComplete(false)
                }
            }
        }
    }

    /**
     * Get followers of a business
     */
    fun getFollowers(
        followingId: String = BusinessHandler.shared().myBusinessId,
        page: Int = 1,
        limit: Int = 50
    ) {
        // Default arguments are evaluated per call, so an omitted followingId uses the business id
        // BusinessHandler holds at that moment.
        scope.launch {
            val request = GetFollowersRequest(
                followingId = followingId,
                page = page,
                limit = limit
            )

            // stopLoading runs first in the callback for every outcome, including a null response,
            // so each startLoading here is matched.
            startLoading()
            FollowNetwork.shared().getFollowers(request) { response ->
                stopLoading()
                if (response?.status == "SUCCESS" || response?.status == "Success") {
                    // Pages replace rather than append: loading page 2 leaves only that page's
                    // followers in the list.
                    repository.updateFollowersList(response.payload)
                } else {
                    SeldaroLogger.e("FollowViewModel", "getFollowers: null response or failed status")
                    // On failure the list is cleared, so followers from an earlier load do not
                    // stay visible.
                    repository.updateFollowersList(emptyList())
                }
            }
        }
    }

    /**
     * Get businesses that a user is following
     */
    fun getFollowing(
        followerId: String = AuthHandler.shared().userId,
        page: Int = 1,
        limit: Int = 50
    ) {
        // followerId defaults to the signed-in user, read at call time.
        scope.launch {
            val request = GetFollowingRequest(
                followerId = followerId,
                page = page,
                limit = limit
            )

            startLoading()

            FollowNetwork.shared().getFollowing(request) { response ->
                stopLoading()
                if (response?.status == "SUCCESS" || response?.status == "Success") {
                    // As in getFollowers, a later page replaces the list instead of extending it.
                    repository.updateFollowingList(response.payload)
                } else {
                    SeldaroLogger.e("FollowViewModel", "getFollowing: null response or failed status")
                    repository.updateFollowingList(emptyList())
                }
            }
        }
    }

    /**
     * Get follow stats
     */
    fun getStats(
        businessId: String = BusinessHandler.shared().myBusinessId,
        userId: String = AuthHandler.shared().userId
    ) {
        // Unlike the list fetches, this shows no loading state.
        scope.launch {
            val request = GetStatsRequest(
                businessId = businessId,
                userId = userId
            )

            FollowNetwork.shared().getStats(request) { response ->
                if (response?.status == "SUCCESS" || response?.status == "Success") {
                    // A successful reply with a null payload only logs, and stats keep their
                    // previous value.
                    response.payload?.let {
                        repository.updateStats(it)
                    } ?: SeldaroLogger.e("FollowViewModel", "getStats: null payload in response")
                } else {
                    SeldaroLogger.e("FollowViewModel", "getStats: null response or failed status")
                }
            }
        }
    }

    /**
     * Check if user is following a business
     */
    fun checkIsFollowing(
        followingId: String,
        followerId: String = AuthHandler.shared().userId
    ) {
        scope.launch {
            val request = IsFollowingRequest(
                followerId = followerId,
                followingId = followingId
            )

            FollowNetwork.shared().isFollowing(request) { response ->
                if (response?.status == "SUCCESS" || response?.status == "Success") {
                    // A late reply here can overwrite the flag that follow or unfollow set while
                    // their own call is still pending.
                    repository.updateIsFollowing(response.isFollowing)
                } else {
                    SeldaroLogger.e("FollowViewModel", "checkIsFollowing: null response or failed status")
                    // A failed or null check reads as not following.
                    repository.updateIsFollowing(false)
                }
            }
        }
    }

    /**
     * Refresh all data
     */
    fun refresh(businessId: String = BusinessHandler.shared().myBusinessId) {
        // The same id feeds all three calls: getStats uses it as businessId with the current user
        // as userId, getFollowers as the followed id, and checkIsFollowing as followingId with the
        // current user as follower. The calls launch independently, and their replies arrive in no
        // fixed order.
        getStats(businessId)
        getFollowers(businessId)
        // followingList is not reloaded by refresh; only getFollowing fills it.
        checkIsFollowing(businessId)
    }
}
