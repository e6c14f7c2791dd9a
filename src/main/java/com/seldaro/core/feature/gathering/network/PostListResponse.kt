/*
 * Serializable envelope carrying a list of posts; defaults let JSON missing any key still decode,
 * with payload becoming an empty list.
 */
package com.seldaro.core.feature.gathering.network

import com.seldaro.core.feature.feed.model.Post
import kotlinx.serialization.Serializable

@Serializable
data class PostListResponse(
    val status: String = "",
    val message: String = "",
    val event: String = "",
    val payload: List<Post> = emptyList()
)
