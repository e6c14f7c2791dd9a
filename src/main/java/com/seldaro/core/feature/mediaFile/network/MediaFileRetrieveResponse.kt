package com.seldaro.core.feature.mediaFile.network

import com.seldaro.core.feature.mediaFile.model.MediaFile
import kotlinx.serialization.Serializable

/**
 * Response model for media file retrieval operations.
 *
 * Contains the retrieved media files along with a status indicator
 * and a message about the operation result.
 *
 * @property status Operation status indicator
 * @property message Details about the retrieval operation
 * @property payload List of retrieved media files
 *
 * @see MediaFile The content model for retrieved files
 */
@Serializable
data class MediaFileRetrieveResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<MediaFile> = emptyList()
)
