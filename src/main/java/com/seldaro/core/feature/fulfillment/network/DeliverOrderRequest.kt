package com.seldaro.core.feature.fulfillment.network

import kotlinx.serialization.Serializable

/**
 * Marks one fulfillment delivered; actualDelivery is the delivery time the caller reports.
 */
@Serializable
data class DeliverOrderRequest(
    val id: String = "",
    val actualDelivery: String = "",
    val notes: String = "",
)
