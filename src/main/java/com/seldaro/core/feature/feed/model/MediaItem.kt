/*
 * Holds one serializable feed media entry; every field has a default, so absent keys decode
 * without error.
 */
package com.seldaro.core.feature.feed.model

import kotlinx.serialization.Serializable

@Serializable
data class MediaItem(
    val url: String = "",
    val thumbnailUrl: String = "",
    val type: MediaType = MediaType.IMAGE,
    val width: Int = 0,
    val height: Int = 0,
    val durationMs: Long = 0L,
    val sizeBytes: Long = 0L
)
