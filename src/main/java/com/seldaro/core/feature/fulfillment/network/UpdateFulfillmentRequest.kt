package com.seldaro.core.feature.fulfillment.network

import kotlinx.serialization.Serializable

/**
 * UpdateFulfillmentRequest — updates status, tracking, assignee, carrier, shipping details.
 */
@Serializable
data class UpdateFulfillmentRequest(
    val id: String = "",
    val status: String = "",
    val assignedTo: String = "",
    val trackingNumber: String = "",
    val carrier: String = "",
    val shippingLabelUrl: String = "",
    val estimatedDelivery: String = "",
    val weightKg: Double? = null,
    val packageCount: Int? = null,
    val notes: String = ""
)
