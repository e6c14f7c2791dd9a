/*
 * Serializable request naming an order and its business; both IDs default to empty.
 */
package com.seldaro.core.feature.delivery.network

import kotlinx.serialization.Serializable

@Serializable
data class TrackByOrderRequest(
    val orderId: String = "",
    val businessId: String = ""
)
