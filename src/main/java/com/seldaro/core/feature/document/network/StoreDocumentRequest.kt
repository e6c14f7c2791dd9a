package com.seldaro.core.feature.document.network

import com.seldaro.core.feature.document.model.GeneratedDocument
import kotlinx.serialization.Serializable

/**
 * Request DTO for storing a document
 */
@Serializable
data class StoreDocumentRequest(
    val document: GeneratedDocument,
)
