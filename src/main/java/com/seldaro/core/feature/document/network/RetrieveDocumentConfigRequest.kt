/*
 * Serializable request holding a business id and an optional, nullable type.
 */
package com.seldaro.core.feature.document.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveDocumentConfigRequest(
    val businessId: String = "",
    val type: String? = null,
)
