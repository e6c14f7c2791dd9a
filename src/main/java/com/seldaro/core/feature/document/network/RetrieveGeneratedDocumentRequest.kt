/*
 * Serializable request naming a single document by its id.
 */
package com.seldaro.core.feature.document.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveGeneratedDocumentRequest(
    val documentId: String = "",
)
