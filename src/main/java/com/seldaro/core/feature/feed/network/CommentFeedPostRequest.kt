/*
 * Serializable body for commenting on a feed post; omitted fields decode as empty strings.
 */
package com.seldaro.core.feature.feed.network

import kotlinx.serialization.Serializable

@Serializable
data class CommentFeedPostRequest(
    val postId: String = "",
    val userId: String = "",
    val userName: String = "",
    val content: String = ""
)
