/*
 * Describes a new post as a kotlinx-serializable payload in which only contextId is required.
 */
package com.seldaro.core.feature.gathering.network

import com.seldaro.core.feature.feed.model.MediaItem
import com.seldaro.core.feature.feed.model.PostType
import com.seldaro.core.feature.feed.model.PostVisibility
import kotlinx.serialization.Serializable

/**
 * Omitted fields default to a photo post visible to all, with empty event, caption, media and
 * audience lists.
 */
@Serializable
data class CreatePostRequest(
    val contextId: String,
    val eventId: String = "",
    val caption: String = "",
    val type: PostType = PostType.PHOTO,
    val mediaItems: List<MediaItem> = emptyList(),
    val visibility: PostVisibility = PostVisibility.ALL,
    val audienceGroupIds: List<String> = emptyList(),
    val audienceUserIds: List<String> = emptyList()
)
