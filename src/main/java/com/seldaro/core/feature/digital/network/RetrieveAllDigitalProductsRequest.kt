/*
 * Serializable request for a business's digital products, where status, page and limit default to
 * null.
 */
package com.seldaro.core.feature.digital.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveAllDigitalProductsRequest(
    val businessId: String,
    val status: String? = null,
    val page: Int? = null,
    val limit: Int? = null
)
