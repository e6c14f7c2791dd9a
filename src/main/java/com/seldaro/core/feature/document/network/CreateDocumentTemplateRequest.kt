/*
 * Serializable request body holding one DocumentTemplate, which falls back to a
 * default-constructed DocumentTemplate when absent.
 */
package com.seldaro.core.feature.document.network

import com.seldaro.core.feature.document.model.DocumentTemplate
import kotlinx.serialization.Serializable

@Serializable data class CreateDocumentTemplateRequest(val template: DocumentTemplate = DocumentTemplate())
