package com.seldaro.commerce.feature.storefront.network

import kotlinx.serialization.Serializable

// Envelope shape used by storefront endpoints.
@Serializable
internal data class StorefrontEnvelope<T>(
    val status: String = "",
    val message: String? = null,
    val payload: T? = null,
)
