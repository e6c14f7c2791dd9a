/*
 * Serializable envelope carrying one post; payload defaults to null when absent, so readers must
 * handle a missing post.
 */
package com.seldaro.core.feature.gathering.network

import com.seldaro.core.feature.feed.model.Post
import kotlinx.serialization.Serializable

@Serializable
data class PostResponse(
    val status: String = "",
    val message: String = "",
    val event: String = "",
    val payload: Post? = null
)
