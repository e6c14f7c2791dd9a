/*
 * Models the reply to a media file upload.
 */
package com.seldaro.core.feature.mediaFile.network

import com.seldaro.core.feature.mediaFile.model.MediaFile
import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed without payload, leaving it null.
 */
@Serializable
data class MediaFileUploadResponse(
    val status: String = "",
    val message: String = "",
    val payload: MediaFile? = null
)
