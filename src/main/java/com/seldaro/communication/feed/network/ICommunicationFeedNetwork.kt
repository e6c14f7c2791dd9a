/*
 * Declares the suspending network calls for feed posts and comments: creating, retrieving,
 * updating, deleting, commenting on and liking posts, and fetching comments. Each call takes a
 * request object and hands back its matching response through an onResult callback rather than a
 * return value. Every callback parameter is nullable, so callers must handle a null response.
 */
package com.seldaro.communication.feed.network

import com.seldaro.core.feature.feed.network.CommentFeedPostRequest
import com.seldaro.core.feature.feed.network.CommentFeedPostResponse
import com.seldaro.core.feature.feed.network.CreateFeedPostRequest
import com.seldaro.core.feature.feed.network.CreateFeedPostResponse
import com.seldaro.core.feature.feed.network.LikeFeedPostRequest
import com.seldaro.core.feature.feed.network.LikeFeedPostResponse
import com.seldaro.core.feature.feed.network.RetrieveCommentsRequest
import com.seldaro.core.feature.feed.network.RetrieveCommentsResponse
import com.seldaro.core.feature.feed.network.RetrieveFeedRequest
import com.seldaro.core.feature.feed.network.RetrieveFeedResponse
import com.seldaro.core.feature.feed.network.UpdateFeedPostRequest
import com.seldaro.core.feature.feed.network.UpdateFeedPostResponse

/**
 * Internal, so only this module can use or implement it.
 */
internal interface ICommunicationFeedNetwork {
    suspend fun createPost(
        request: CreateFeedPostRequest,
        onResult: (CreateFeedPostResponse?) -> Unit
    )
    
    suspend fun retrieve(
        request: RetrieveFeedRequest,
        onResult: (RetrieveFeedResponse?) -> Unit
    )
    
    suspend fun update(
        request: UpdateFeedPostRequest,
        onResult: (UpdateFeedPostResponse?) -> Unit
    )
    
    /**
     * Sends the DeleteFeedPostRequest defined in this package; the other requests and responses
     * come from the core feed package.
     */
    suspend fun delete(
        request: DeleteFeedPostRequest,
        onResult: (DeleteFeedPostResponse?) -> Unit
    )
    
    suspend fun commentOnPost(
        request: CommentFeedPostRequest,
        onResult: (CommentFeedPostResponse?) -> Unit
    )
    
    suspend fun likePost(
        request: LikeFeedPostRequest,
        onResult: (LikeFeedPostResponse?) -> Unit
    )
    
    suspend fun retrieveComments(
        request: RetrieveCommentsRequest,
        onResult: (RetrieveCommentsResponse?) -> Unit
    )
}
