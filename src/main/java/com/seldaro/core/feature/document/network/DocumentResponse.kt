package com.seldaro.core.feature.document.network

import com.seldaro.core.feature.document.model.GeneratedDocument
import kotlinx.serialization.Serializable

/**
 * Envelope for a single stored document; every field defaults, payload may be null.
 */
@Serializable
data class DocumentResponse(
    val status: String = "",
    val message: String = "",
    val payload: GeneratedDocument? = null
)
