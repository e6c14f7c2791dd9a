/*
 * Decodes comment-list replies; a missing payload becomes an empty list rather than null, and
 * missing strings become empty.
 */
package com.seldaro.core.feature.gathering.network

import com.seldaro.core.feature.feed.model.PostComment
import kotlinx.serialization.Serializable

@Serializable
data class CommentListResponse(
    val status: String = "",
    val message: String = "",
    val event: String = "",
    val payload: List<PostComment> = emptyList(),
)
