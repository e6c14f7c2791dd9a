package com.seldaro.core.feature.document.network

import com.seldaro.core.feature.document.model.GeneratedDocument
import kotlinx.serialization.Serializable

/**
 * Envelope for the stored documents of one type; every field defaults, payload may be null.
 */
@Serializable
data class DocumentDataListResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<GeneratedDocument>? = null
)
