/*
 * Keeps the feed's post list and an optional event filter in saved-state flows, which the UI reads
 * through their read-only StateFlow views. Each action sends a request through the shared
 * FeedNetwork instance, and its callback writes any change by emitting a new list inside a
 * coroutine on scope. Loading posts, creating a post and deleting a post change the list, while
 * reacting and commenting only report back or log. The filter is only stored here, and loading
 * posts takes its event id as a separate argument.
 */
package com.seldaro.core.feature.gathering.viewmodel

import kotlinx.serialization.builtins.nullable

import com.seldaro.core.app.AppViewModel
import com.seldaro.core.feature.feed.model.Post
import com.seldaro.core.feature.gathering.network.CommentOnPostRequest
import com.seldaro.core.feature.gathering.network.CreatePostRequest
import com.seldaro.core.feature.gathering.network.FeedNetwork
import com.seldaro.core.feature.gathering.network.FeedQuery
import com.seldaro.core.feature.gathering.network.ReactToPostRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.state.SeldaroSavedState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer

/**
 * Pre-built ViewModel for the Community Gathering post feed.
 */
class FeedViewModel(
    savedState: SeldaroSavedState = SeldaroSavedState.inMemory()
) : AppViewModel(savedState) {

    /**
     * Stored under the "posts" key and starts as an empty list, so it lasts as long as savedState
     * keeps it.
     */
    private val _posts = savedState.asMutableStateFlow("posts", ListSerializer(Post.serializer()), emptyList())
    val posts = _posts as StateFlow<List<Post>>

    /**
     * Starts as null, and filterByEvent can set it back to null.
     */
    private val _selectedEventFilter = savedState.asMutableStateFlowNullable("selectedEventFilter", String.serializer().nullable , null)
    val selectedEventFilter = _selectedEventFilter as StateFlow<String?>

    /** Load posts for a given feed context; page 0 replaces the list, later pages append. */
    fun loadPosts(contextId: String, eventId: String? = null, page: Int = 0) {
        // stopLoading runs before the response is checked, so the loading state ends on a null
        // response too.
        startLoading()
        FeedNetwork.shared().getPosts(
            FeedQuery(contextId = contextId, eventId = eventId, page = page)
        ) { response ->
            stopLoading()
            response?.payload?.let { newPosts ->
                scope.launch {
                    // Page 0 with 3 posts gives 3, then page 1 with 2 posts gives 5, with no
                    // duplicate check.
                    if (page == 0) _posts.emit(newPosts)
                    else _posts.emit(_posts.value.toMutableList().apply { addAll(newPosts) })
                }
            } ?: SeldaroLogger.e("FeedViewModel", "loadPosts: null response")
        }
    }

    override fun performSearch(value: String) {
    }

    fun createPost(request: CreatePostRequest, onResult: (Post?) -> Unit = {}) {
        FeedNetwork.shared().createPost(request) { response ->
            val post = response?.payload
            post?.let {
                scope.launch {
                    // A new post goes to index 0, the front of the list.
                    val updated = _posts.value.toMutableList().apply { add(0, it) }
                    _posts.emit(updated)
                }
            }
            // Runs with null on failure, and may run before the launched emit.
            onResult(post)
        }
    }

    fun reactToPost(postId: String, emoji: String, onUpdated: (Post) -> Unit = {}) {
        // Leaves the list unchanged and only hands the updated post to onUpdated.
        FeedNetwork.shared().react(ReactToPostRequest(postId, emoji)) { success, post ->
            if (success) post?.let(onUpdated)
            else SeldaroLogger.e("FeedViewModel", "reactToPost: failed for $postId")
        }
    }

    fun commentOnPost(postId: String, text: String) {
        // Leaves the list unchanged and only logs a missing payload.
        FeedNetwork.shared().comment(
            CommentOnPostRequest(postId, text)
        ) { response ->
            if (response?.payload == null) SeldaroLogger.e("FeedViewModel", "commentOnPost: failed for $postId")
        }
    }

    fun deletePost(postId: String) {
        FeedNetwork.shared().deletePost(postId) { success ->
            if (success) scope.launch {
                // Drops every post with this id, and only after the server reports success.
                _posts.emit(_posts.value.filter { it.id != postId })
            }
        }
    }

    fun filterByEvent(eventId: String?) {
        scope.launch { _selectedEventFilter.emit(eventId) }
    }
}
