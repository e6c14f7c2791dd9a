/*
 * Serializable request body pairing a template id with a DocumentTemplate; property defaults let
 * decoding succeed when either field is absent.
 */
package com.seldaro.core.feature.document.network

import com.seldaro.core.feature.document.model.DocumentTemplate
import kotlinx.serialization.Serializable

@Serializable
data class UpdateDocumentTemplateRequest(
    val templateId: String = "",
    val template: DocumentTemplate = DocumentTemplate()
)
