/*
 * Serializable payload tying a tracking number to a business, carrier and estimated delivery.
 */
package com.seldaro.core.feature.shipping.carrier.network

import kotlinx.serialization.Serializable

@Serializable
data class CreateTrackingRequest(
    val trackingNumber: String = "",
    val businessId: String = "",
    val carrier: String = "",
    val estimatedDelivery: String = ""
)
