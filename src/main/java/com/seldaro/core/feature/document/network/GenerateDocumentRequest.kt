/*
 * Serializable request body naming the business, document type and reference to generate from; the
 * config and template ids may be null.
 */
package com.seldaro.core.feature.document.network

import kotlinx.serialization.Serializable

@Serializable
data class GenerateDocumentRequest(
    val businessId: String = "",
    val type: String = "",
    val configId: String? = null,
    val templateId: String? = null,
    val referenceId: String = "",
    val referenceType: String = ""
)
