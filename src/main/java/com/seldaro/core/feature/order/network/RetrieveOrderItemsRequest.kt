/*
 * Serializable pair of order and business ids; absent fields decode to their defaults.
 */
package com.seldaro.core.feature.order.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveOrderItemsRequest(
    val orderId: String = "",
    val businessId: String = "",
)
