package com.seldaro.core.feature.gathering.network

import com.seldaro.core.feature.feed.model.PostComment
import kotlinx.serialization.Serializable

/**
 * Response envelope of the feed `/comment` call; payload is the created comment.
 */
@Serializable
data class CommentResponse(
    val status: String = "",
    val message: String = "",
    val event: String = "",
    val payload: PostComment? = null,
)
