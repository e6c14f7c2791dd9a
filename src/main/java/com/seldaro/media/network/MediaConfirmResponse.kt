/*
 * Serializable status and message response whose MediaFile payload becomes null when that field is
 * absent.
 */
package com.seldaro.media.network

import com.seldaro.core.feature.mediaFile.model.MediaFile
import kotlinx.serialization.Serializable

@Serializable
internal data class MediaConfirmResponse(
    val status: String,
    val message: String,
    val payload: MediaFile? = null,
)
