package com.seldaro.core.feature.document.network

import com.seldaro.core.feature.document.model.GeneratedDocument
import kotlinx.serialization.Serializable

/**
 * Envelope for a bulk fetch of stored documents; every field defaults, payload may be null.
 */
@Serializable
data class DocumentListResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<GeneratedDocument>? = null
)
