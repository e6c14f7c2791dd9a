/*
 * Holds the fields for creating a media file, each defaulted so callers may set only some of them.
 */
package com.seldaro.core.feature.mediaFile.network

import kotlinx.serialization.Serializable

/**
 * Serialized keys follow the property names, so FileName and File keep their capital letters.
 */
@Serializable
data class MediaFileCreateRequest(
    val uniqueId: Long = 0,
    val userId: String = "",
    val businessId: String = "",
    val featureObjectId: String = "",
    val FileName: String = "",
    val File: String = "",
    val mediaScope: String = "",
    val mediaCategory: String = ""
)
