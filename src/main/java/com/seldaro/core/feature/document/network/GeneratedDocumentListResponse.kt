/*
 * Serializable response envelope with a status, a message and an optional list of generated
 * documents.
 */
package com.seldaro.core.feature.document.network

import com.seldaro.core.feature.document.model.GeneratedDocument
import kotlinx.serialization.Serializable

@Serializable
data class GeneratedDocumentListResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<GeneratedDocument>? = null
)
