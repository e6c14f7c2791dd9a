package com.seldaro.core.feature.document.network

import kotlinx.serialization.Serializable

/**
 * Request DTO for fetching several stored documents by their IDs in one call.
 */
@Serializable
data class FetchDocumentByIdBulkRequest(
    val documentIds: List<String> = emptyList(),
)
