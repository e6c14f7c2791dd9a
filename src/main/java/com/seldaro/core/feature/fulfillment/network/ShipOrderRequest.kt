/*
 * Holds an order's carrier, tracking number, label URL and estimated delivery as one serializable
 * value.
 */
package com.seldaro.core.feature.fulfillment.network

import kotlinx.serialization.Serializable

/**
 * Each field defaults to an empty string, so decoding leaves any absent key empty.
 */
@Serializable
data class ShipOrderRequest(
    val id                : String = "",
    val carrier           : String = "",
    val trackingNumber    : String = "",
    val shippingLabelUrl  : String = "",
    val estimatedDelivery : String = "",
)
