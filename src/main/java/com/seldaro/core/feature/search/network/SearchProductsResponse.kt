package com.seldaro.core.feature.search.network

import kotlinx.serialization.Serializable

/** Top-level wrapper. Envelope: { status, message, payload: SearchProductsPayload }. */
@Serializable
internal data class SearchProductsResponse(
    val status: String                     = "",
    val message: String                    = "",
    val payload: SearchProductsPayload?    = null,
)
