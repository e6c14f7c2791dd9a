package com.seldaro.core.feature.document.network

import com.seldaro.core.feature.document.model.GeneratedDocument
import kotlinx.serialization.Serializable

/**
 * Request DTO for updating a stored document
 */
@Serializable
data class UpdateDocumentRequest(
    val document: GeneratedDocument,
)
