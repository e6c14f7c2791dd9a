package com.seldaro.core.feature.document.network

import kotlinx.serialization.Serializable

/**
 * Query for the document stored for one application; sent as a query parameter.
 */
@Serializable
data class FetchDocumentByIdRequest(
    val applicationId: String,
)
