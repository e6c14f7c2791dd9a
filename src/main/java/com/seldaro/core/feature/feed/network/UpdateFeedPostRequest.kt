/*
 * Serializable body for updating a feed post; the id maps to the JSON key "_id", and fields
 * missing when decoding take their defaults.
 */
package com.seldaro.core.feature.feed.network

import com.seldaro.core.feature.feed.model.MediaItem
import com.seldaro.core.feature.feed.model.PostType
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UpdateFeedPostRequest(
    @SerialName("_id")
    val id: String = "",
    val caption: String = "",
    val type: PostType = PostType.PHOTO,
    val mediaItems: List<MediaItem> = emptyList(),
    val thumbnailUrl: String = ""
)
