/*
 * Serializable payload holding a business id, empty by default, and an optional nullable type.
 */
package com.seldaro.core.feature.document.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveAllDocumentTemplatesRequest(
    val businessId: String = "",
    val type: String? = null,
)
