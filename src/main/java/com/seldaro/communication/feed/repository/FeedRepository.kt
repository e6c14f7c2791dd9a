/*
 * Keeps the feed state in memory as mutable state flows and exposes each one read-only through the
 * interface properties. Callers set the channel index and selected post directly. Posts and
 * comments arrive through the internal suspend emit methods. reset clears posts, selection and
 * comments, and returns the index to 0 without touching the channel list.
 */
package com.seldaro.communication.feed.repository

import com.seldaro.core.feature.feed.model.FeedComment
import com.seldaro.core.feature.feed.model.FeedPost
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

// ── Default Feed Repository ───────────────────────────────────────────────────
// Holds the feed state in memory.
class FeedRepository : IFeedRepository {

    /**
     * Index 0 ("All") is both the initial selection and the value reset restores.
     */
    private val _channels           = MutableStateFlow(listOf("All", "Home town", "Batchmate", "Colleague", "Portfolio"))
    private val _selectedChannelIndex = MutableStateFlow(0)
    private val _allPosts           = MutableStateFlow<List<FeedPost>>(emptyList())
    private val _selectedPost       = MutableStateFlow<FeedPost?>(null)
    private val _comments           = MutableStateFlow<List<FeedComment>>(emptyList())

    override val channels: StateFlow<List<String>>            = _channels
    override val selectedChannelIndex: StateFlow<Int>         = _selectedChannelIndex
    override val allPosts: StateFlow<List<FeedPost>>          = _allPosts
    override val selectedPost: StateFlow<FeedPost?>           = _selectedPost
    override val comments: StateFlow<List<FeedComment>>       = _comments

    /**
     * There is no range check, so negative or past-the-end indexes are stored as given.
     */
    override fun setSelectedChannelIndex(value: Int) { _selectedChannelIndex.value = value }
    internal suspend fun emitAllPosts(value: List<FeedPost>) { _allPosts.emit(value) }
    /**
     * update retries the filter if another writer changes the list meanwhile; every post sharing
     * the id is dropped, and an unknown id leaves the content unchanged.
     */
    override fun removePost(id: String) { _allPosts.update { it.filter { p -> p.id != id } } }
    override fun selectPost(post: FeedPost?) { _selectedPost.value = post }
    internal suspend fun emitComments(value: List<FeedComment>) { _comments.emit(value) }
    override fun clearComments() { _comments.value = emptyList() }
    override fun reset() {
        _allPosts.value          = emptyList()
        _selectedPost.value      = null
        _comments.value          = emptyList()
        _selectedChannelIndex.value = 0
    }
}
