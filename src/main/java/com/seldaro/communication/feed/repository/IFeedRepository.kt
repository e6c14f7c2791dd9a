/*
 * Declares the feed state as read-only state flows plus the mutations callers may apply; loading
 * posts or comments is not part of this contract.
 */
package com.seldaro.communication.feed.repository

import com.seldaro.core.feature.feed.model.FeedComment
import com.seldaro.core.feature.feed.model.FeedPost
import kotlinx.coroutines.flow.StateFlow

// ── Feed Repository Interface ─────────────────────────────────────────────────
interface IFeedRepository {
    val channels: StateFlow<List<String>>
    val selectedChannelIndex: StateFlow<Int>
    val allPosts: StateFlow<List<FeedPost>>
    val selectedPost: StateFlow<FeedPost?>
    val comments: StateFlow<List<FeedComment>>

    fun setSelectedChannelIndex(value: Int)
    fun removePost(id: String)
    fun selectPost(post: FeedPost?)
    fun clearComments()
    fun reset()
}
