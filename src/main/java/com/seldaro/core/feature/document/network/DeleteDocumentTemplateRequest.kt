/*
 * Serializable request body carrying the id of a document template to delete.
 */
package com.seldaro.core.feature.document.network

import kotlinx.serialization.Serializable

@Serializable
data class DeleteDocumentTemplateRequest(
    val templateId: String = ""
)
