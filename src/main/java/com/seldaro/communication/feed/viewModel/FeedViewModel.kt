/*
 * Feed view model that sends user actions to CommunicationFeedNetwork and writes the server's
 * answers into the shared FeedRepository and the local FeedPostDatabaseTable. Reads are exposed
 * straight from the repository. Writes change local state only after the server returns a non-null
 * payload. Each network callback launches a nested coroutine for the suspend repository and table
 * calls, and every post list emitted here is sorted by createdAt, newest first. Failures are
 * logged, and some are also surfaced as a message in error, which stays set until clearError or a
 * successful retrieve resets it.
 */
package com.seldaro.communication.feed.viewModel

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.communication.feed.handler.FeedHandler
import com.seldaro.communication.feed.network.CommunicationFeedNetwork
import com.seldaro.communication.feed.network.DeleteFeedPostRequest
import com.seldaro.communication.feed.repository.FeedRepository
import com.seldaro.core.app.AppViewModel
import com.seldaro.core.feature.feed.model.FeedMediaType
import com.seldaro.core.feature.feed.model.FeedPost
import com.seldaro.core.feature.feed.model.MediaItem
import com.seldaro.core.feature.feed.model.MediaType
import com.seldaro.core.feature.feed.model.PostType
import com.seldaro.core.feature.feed.network.CommentFeedPostRequest
import com.seldaro.core.feature.feed.network.CreateFeedPostRequest
import com.seldaro.core.feature.feed.network.LikeFeedPostRequest
import com.seldaro.core.feature.feed.network.RetrieveCommentsRequest
import com.seldaro.core.feature.feed.network.RetrieveFeedRequest
import com.seldaro.core.feature.feed.network.UpdateFeedPostRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.media.MediaHandler
import com.seldaro.media.UploadResult
import com.seldaro.media.model.MediaCategory
import com.seldaro.media.model.MediaScope
import com.seldaro.storage.table.feed.FeedPostDatabaseTable

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class FeedViewModel : AppViewModel() {

    companion object {
        private const val TAG = "FeedViewModel"
    }

    /**
     * Obtained once from FeedHandler.shared() at construction, so the flows exposed below belong
     * to that repository and are not copies owned by this view model.
     */
    private val repository: FeedRepository = FeedHandler.shared().repository

    /**
     * Holds the last user-facing failure message, and null means no error; retrieve clears it on
     * success, while the other actions only ever set it.
     */
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    fun clearError() { _error.value = null }

    /**
     * Custom getters, so each access re-reads the repository property instead of caching it at
     * construction.
     */
    val channels get() = repository.channels
    val selectedChannelIndex get() = repository.selectedChannelIndex
    val allPosts get() = repository.allPosts
    val selectedPost get() = repository.selectedPost
    val comments get() = repository.comments

    fun selectChannel(index: Int) {
        repository.setSelectedChannelIndex(index)
    }

    fun selectPost(post: FeedPost?) {
        repository.selectPost(post)
    }

    fun retrieve() {
        // Cached posts are emitted first and the network list afterwards, but both run in separate
        // coroutines, so whichever emission finishes last decides what allPosts shows.
        loadFromStorage()
        startLoading()
        val request = RetrieveFeedRequest(
            userId = AuthHandler.shared().userId
        )
        scope.launch {
            CommunicationFeedNetwork.shared().retrieve(request) { response ->
                stopLoading()
                val data = response?.payload
                // An empty payload counts as success: the error is cleared, yet nothing is stored
                // or emitted and the failure log below still runs, so the cached list stays on
                // screen.
                if (data == null) _error.value = "Failed to load feed" else _error.value = null
                if (data != null && data.isNotEmpty()) {
                    scope.launch {
                        FeedPostDatabaseTable().insert(data)
                        // Example: createdAt values 3, 9 and 5 are emitted in the order 9, 5, 3.
                        val sorted = data.sortedByDescending { it.createdAt }
                        repository.emitAllPosts(sorted)
                    }
                } else {
                    SeldaroLogger.e(TAG, "retrieve: null response or empty payload")
                }
            }
        }
    }

    /**
     * Text-only path: there is no upload, the media list is empty, the thumbnail is blank and
     * there is no completion callback; callers see the result only through the loading state and
     * allPosts.
     */
    fun createPost(
        content: String,
        mediaType: String = FeedMediaType.TEXT.value,
        channel: String = ""
    ) {
        startLoading()
        submitPost(
            content = content, mediaType = mediaType, channel = channel,
            mediaItems = emptyList(), thumbnailUrl = ""
        )
    }

    fun createPost(
        content: String,
        bytes: ByteArray,
        mimeType: String,
        channel: String = "",
        onResult: (Boolean) -> Unit = {}
    ) {
        val userId = AuthHandler.shared().userId
        startLoading()
        // The post is submitted only after the upload succeeds. Loading stays on for both steps
        // and is stopped either by submitPost's network callback or by the upload error branch
        // below.
        MediaHandler.shared().upload(
            bytes = bytes, mimeType = mimeType,
            scope = MediaScope.USER, entityId = userId,
            category = MediaCategory.POST, userId = userId
        ) { result ->
            when (result) {
                is UploadResult.Success -> {
                    val url = result.mediaFile.fileUrl
                    // Only the prefix decides the type: "video/mp4" gives VIDEO, while "image/png"
                    // or any other MIME type gives IMAGE. The uploaded URL doubles as the
                    // thumbnail.
                    val isVideo = mimeType.startsWith("video/")
                    submitPost(
                        content = content,
                        mediaType = if (isVideo) FeedMediaType.VIDEO.value else FeedMediaType.IMAGE.value,
                        channel = channel,
                        mediaItems = listOf(
                            MediaItem(
                                url = url,
                                thumbnailUrl = url,
                                type = if (isVideo) MediaType.VIDEO else MediaType.IMAGE
                            )
                        ),
                        thumbnailUrl = url,
                        onResult = onResult
                    )
                }
                is UploadResult.Error -> {
                    stopLoading()
                    SeldaroLogger.e(TAG, "createPost: media upload failed: ${result.message}")
                    onResult(false)
                }
            }
        }
    }

    private fun submitPost(
        content: String,
        mediaType: String,
        channel: String,
        mediaItems: List<MediaItem>,
        thumbnailUrl: String,
        onResult: (Boolean) -> Unit = {}
    ) {
        // A missing logged-in user yields an empty userName rather than a failure.
        val user   = AuthHandler.shared().getLoggedInUser()
        val userId = AuthHandler.shared().userId
        val request = CreateFeedPostRequest(
            userId        = userId,
            userName      = user?.name ?: "",
            content       = content,
            mediaType     = mediaType,
            channel       = channel,
            mediaItems    = mediaItems,
            thumbnailUrl  = thumbnailUrl
        )
        scope.launch {
            CommunicationFeedNetwork.shared().createPost(request) { response ->
                stopLoading()
                val post = response?.payload
                if (post != null) {
                    scope.launch {
                        FeedPostDatabaseTable().insert(post)
                        upsertAndEmit(post)
                    }
                    // onResult(true) runs right after the insert is launched, so callers may be
                    // notified before the new post appears in allPosts.
                    onResult(true)
                } else {
                    SeldaroLogger.e(TAG, "createPost: null response or payload")
                    onResult(false)
                }
            }
        }
    }

    fun update(postId: String, content: String, onResult: (Boolean) -> Unit = {}) {
        val existing = repository.allPosts.value.firstOrNull { it.id == postId }
        // The request is rebuilt from the cached copy. The type string is matched against PostType
        // names exactly, and a post not found in allPosts, or a type that matches no name, falls
        // back to PHOTO with no media and a blank thumbnail.
        val postType = existing?.type?.let { PostType.entries.firstOrNull { t -> t.name == it } } ?: PostType.PHOTO
        val mediaItems = existing?.mediaItems ?: emptyList()
        val thumbnailUrl = existing?.thumbnailUrl ?: ""
        val request = UpdateFeedPostRequest(
            id           = postId,
            caption      = content,
            type         = postType,
            mediaItems   = mediaItems,
            thumbnailUrl = thumbnailUrl
        )
        // Online-first: only update local state after server confirms success
        scope.launch {
            CommunicationFeedNetwork.shared().update(request) { response ->
                val post = response?.payload
                if (post != null) {
                    scope.launch {
                        FeedPostDatabaseTable().insert(post)
                        upsertAndEmit(post)
                    }
                    // The selection is switched to the server's copy immediately, before the
                    // launched upsert has updated the list.
                    repository.selectPost(post)
                    onResult(true)
                } else {
                    SeldaroLogger.e(TAG, "update: null response or payload for postId=$postId")
                    onResult(false)
                }
            }
        }
    }

    /**
     * There is no optimistic toggle: the like count and state shown come only from the post the
     * server returns, which replaces the local copy.
     */
    fun likePost(postId: String) {
        val userId  = AuthHandler.shared().userId
        val request = LikeFeedPostRequest(postId = postId, userId = userId)
        // Online-first: server is source of truth for likes
        scope.launch {
            CommunicationFeedNetwork.shared().likePost(request) { response ->
                val post = response?.payload
                if (post != null) {
                    scope.launch {
                        FeedPostDatabaseTable().insert(post)
                        upsertAndEmit(post)
                    }
                } else {
                    SeldaroLogger.e(TAG, "likePost: null response for postId=$postId")
                    _error.value = "Failed to like post"
                }
            }
        }
    }

    fun commentOnPost(postId: String, content: String) {
        val user    = AuthHandler.shared().getLoggedInUser()
        val userId  = AuthHandler.shared().userId
        val request = CommentFeedPostRequest(
            postId        = postId,
            userId        = userId,
            userName      = user?.name ?: "",
            content       = content
        )
        // On-demand: server returns updated post only — refresh comments list separately
        scope.launch {
            CommunicationFeedNetwork.shared().commentOnPost(request) { response ->
                val post = response?.payload
                if (post != null) {
                    scope.launch {
                        FeedPostDatabaseTable().insert(post)
                        upsertAndEmit(post)
                    }
                    // The comment list is re-fetched because the create response carries only the
                    // post; loadComments empties the current list before asking.
                    loadComments(postId)
                } else {
                    SeldaroLogger.e(TAG, "commentOnPost: null response for postId=$postId")
                    _error.value = "Failed to post comment"
                }
            }
        }
    }

    fun loadComments(postId: String) {
        // Cleared before the request so comments of a previously viewed post never show under this
        // one; on failure the list stays empty.
        repository.clearComments()
        val request = RetrieveCommentsRequest(postId = postId)
        scope.launch {
            CommunicationFeedNetwork.shared().retrieveComments(request) { response ->
                val data = response?.payload
                if (data != null) {
                    scope.launch {
                        repository.emitComments(data)
                    }
                } else {
                    SeldaroLogger.e(TAG, "loadComments: null response for postId=$postId")
                    _error.value = "Failed to load comments"
                }
            }
        }
    }

    fun delete(id: String, onResult: (Boolean) -> Unit = {}) {
        val request = DeleteFeedPostRequest(id = id)
        // Online-first: only remove local post after server confirms
        scope.launch {
            CommunicationFeedNetwork.shared().delete(request) { response ->
                val success = response?.status == "SUCCESS"
                if (success) {
                    // Removal from local state is handed to FeedHandler rather than done through
                    // upsertAndEmit or the table.
                    FeedHandler.shared().removePost(id)
                } else {
                    SeldaroLogger.e(TAG, "delete: failed for id=$id")
                    _error.value = "Failed to delete post"
                }
                onResult(success)
            }
        }
    }

    /**
     * Emits whatever is stored for the current user, including an empty list, so it can replace an
     * already shown list with nothing.
     */
    private fun loadFromStorage() {
        scope.launch {
            FeedPostDatabaseTable().retrieve(AuthHandler.shared().userId) { stored ->
                scope.launch {
                    val sorted = stored.sortedByDescending { it.createdAt }
                    repository.emitAllPosts(sorted)
                }
            }
        }
    }

    /**
     * Upsert by id: an existing post is replaced in place (every entry with that id if there are
     * duplicates), and a new one is prepended before sorting. Example: for [B(5), A(3)], a new
     * C(4) gives [C, B, A], which the sort turns into [B(5), C(4), A(3)].
     */
    private suspend fun upsertAndEmit(post: FeedPost) {
        val current = repository.allPosts.value
        val updated = if (current.any { it.id == post.id })
            current.map { if (it.id == post.id) post else it }
        else
            listOf(post) + current
        repository.emitAllPosts(updated.sortedByDescending { it.createdAt })
    }
}
