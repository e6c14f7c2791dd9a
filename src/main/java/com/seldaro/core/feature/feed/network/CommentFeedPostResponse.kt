/*
 * Models the reply to a feed-post comment request; payload stays null when the reply carries no
 * post.
 */
package com.seldaro.core.feature.feed.network

import com.seldaro.core.feature.feed.model.FeedPost
import com.seldaro.core.serialization.FlexibleIntSerializer
import kotlinx.serialization.Serializable

@Serializable
data class CommentFeedPostResponse(
    @Serializable(with = FlexibleIntSerializer::class)
    val status: Int = 0,
    val message: String = "",
    val payload: FeedPost? = null
)
