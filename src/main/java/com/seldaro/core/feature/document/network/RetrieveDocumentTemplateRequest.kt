/*
 * Serializable request with a template id, business id and type, each optional and defaulting to
 * null.
 */
package com.seldaro.core.feature.document.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveDocumentTemplateRequest(
    val templateId: String? = null,
    val businessId: String? = null,
    val type: String? = null,
)
