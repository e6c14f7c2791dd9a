/*
 * Serializable request holding a required business id plus optional customer, order, product and
 * paging values.
 */
package com.seldaro.core.feature.digital.network

import kotlinx.serialization.Serializable

/**
 * Nullable fields default to null, so callers set only what they need.
 */
@Serializable
data class RetrieveAllDigitalDeliveriesRequest(
    val businessId: String,
    val customerId: String? = null,
    val orderId: String? = null,
    val digitalProductId: String? = null,
    val page: Int? = null,
    val limit: Int? = null
)
