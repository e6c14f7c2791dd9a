/*
 * Serializable request body for creating a feed post, carrying author, text, media and channel
 * fields.
 */
package com.seldaro.core.feature.feed.network

import com.seldaro.core.feature.feed.model.MediaItem
import kotlinx.serialization.Serializable

/**
 * Every property defaults to empty, so a payload missing any key still decodes.
 */
@Serializable
data class CreateFeedPostRequest(
    val userId: String = "",
    val userName: String = "",
    val content: String = "",
    val mediaType: String = "",
    val channel: String = "",
    val mediaItems: List<MediaItem> = emptyList(),
    val thumbnailUrl: String = ""
)
