/*
 * Holds one feed post as an immutable value with its author, media, audience settings, pin flag
 * and reaction and comment tallies, and converts to and from serialized form with
 * kotlinx.serialization.
 */
package com.seldaro.core.feature.feed.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding input that lacks a key still succeeds and uses the
 * default, such as an empty caption, a 1.0 aspect ratio or PostVisibility.ALL.
 */
@Serializable
data class Post(
    val contextId: String = "",
    val eventId: String = "",
    val authorUserId: String = "",   // never nullable
    val authorName: String = "",
    val authorRole: String = "",
    val type: PostType = PostType.PHOTO,
    val caption: String = "",
    val mediaItems: List<MediaItem> = emptyList(),
    val thumbnailUrl: String = "",
    val visibility: PostVisibility = PostVisibility.ALL,
    val audienceGroupIds: List<String> = emptyList(),
    val audienceUserIds: List<String> = emptyList(),
    val isPinned: Boolean = false,
    val reactionCounts: Map<String, Int> = emptyMap(),
    val commentCount: Int = 0,
    val taggedUserIds: List<String> = emptyList(),
    val autoTaggedUserIds: List<String> = emptyList(),
    val aspectRatio: Float = 1.0f,   // default square
    val reactedUserIds: List<String> = emptyList(), // userIds who reacted
    val myReaction: String = ""      // current user's reaction, empty if none
) : BaseDataClass()
