/*
 * Serializable pair of post and user ids; missing keys decode to empty strings.
 */
package com.seldaro.core.feature.feed.network

import kotlinx.serialization.Serializable

@Serializable
data class LikeFeedPostRequest(
    val postId: String = "",
    val userId: String = ""
)
