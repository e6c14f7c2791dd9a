/*
 * Serializable feed post model whose computed properties reconcile two overlapping field sets,
 * preferring userId, userName and content, and falling back to authorUserId, authorName and
 * caption when the first is blank.
 */
package com.seldaro.core.feature.feed.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

@Serializable
data class FeedPost(
    val userId: String = "",
    val userName: String = "",              // display name
    val userProfilePicture: String = "",    // profile image
    val content: String = "",               // text
    val mediaType: FeedMediaType = FeedMediaType.TEXT,
    val likes: String = "",
    val commentIds: String = "",            // comma separated ids
    val shares: Int = 0,
    val channel: String = "",
    val isDeleted: Int = 0,
    val authorUserId: String = "",
    val authorName: String = "",
    val caption: String = "",
    val type: String = "",
    val reactionCounts: Map<String, Int> = emptyMap(),
    val reactedUserIds: List<String> = emptyList(),
    val commentCount: Int = 0,
    val thumbnailUrl: String = "",
    val mediaItems: List<MediaItem> = emptyList()
) : BaseDataClass() {

    val text: String
        get() = content.ifBlank { caption }

    /**
     * Empty string when there are no media items.
     */
    val primaryMediaUrl: String
        get() = mediaItems.firstOrNull()?.url ?: ""

    val displayName: String
        get() = userName.ifBlank { authorName }

    val ownerId: String
        get() = userId.ifBlank { authorUserId }

    /**
     * Uses the "heart" entry of reactionCounts when present, otherwise parses likes, so likes "12"
     * gives 12 and a blank or non-numeric likes gives 0.
     */
    val heartCount: Int
        get() = reactionCounts["heart"] ?: likes.toIntOrNull() ?: 0

    fun isLikedBy(id: String): Boolean =
        reactedUserIds.contains(id)

    val commentTotal: Int
        get() = when {
            // A positive commentCount wins; otherwise blank segments are dropped, so "a,,b" counts
            // 2 and an empty commentIds counts 0.
            commentCount > 0 -> commentCount
            else -> commentIds.split(",").count { it.isNotBlank() }
        }
}
