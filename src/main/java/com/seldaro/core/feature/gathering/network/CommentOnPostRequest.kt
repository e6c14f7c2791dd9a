package com.seldaro.core.feature.gathering.network

import kotlinx.serialization.Serializable

/**
 * Request body of the feed `/comment` call.
 */
@Serializable
data class CommentOnPostRequest(
    val postId: String,
    val text: String,
)
