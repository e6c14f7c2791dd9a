/*
 * Holds the fields of a media file upload as a serializable data class.
 */
package com.seldaro.core.feature.mediaFile.network

import kotlinx.serialization.Serializable

/**
 * Keys follow property names, so FileName and File serialize capitalized.
 */
@Serializable
data class MediaFileUploadRequest(
    val uniqueId: Long = 0,
    val userId: String = "",
    val businessId: String = "",
    val featureObjectId: String = "",
    val FileName: String = "",
    val File: String = "",
    val mediaScope: String = "",
    val mediaCategory: String = ""
)
