/*
 * Serializable reply carrying template lists; an absent payload decodes as null, which differs
 * from an empty list.
 */
package com.seldaro.core.feature.document.network

import com.seldaro.core.feature.document.model.DocumentTemplate
import kotlinx.serialization.Serializable

@Serializable
data class DocumentTemplateListResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<DocumentTemplate>? = null,
)
