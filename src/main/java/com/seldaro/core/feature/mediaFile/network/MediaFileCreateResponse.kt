/*
 * Serializable reply with status, message and an optional MediaFile payload; the defaults let
 * missing JSON keys still decode.
 */
package com.seldaro.core.feature.mediaFile.network

import com.seldaro.core.feature.mediaFile.model.MediaFile
import kotlinx.serialization.Serializable

@Serializable
data class MediaFileCreateResponse(
    val status: String = "",
    val message: String = "",
    val payload: MediaFile? = null
)
