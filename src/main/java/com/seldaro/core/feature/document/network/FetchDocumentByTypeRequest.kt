package com.seldaro.core.feature.document.network

import kotlinx.serialization.Serializable

/**
 * Query for the documents of one type stored for an application; both values are sent as query
 * parameters.
 */
@Serializable
data class FetchDocumentByTypeRequest(
    val documentType: String,
    val applicationId: String,
)
