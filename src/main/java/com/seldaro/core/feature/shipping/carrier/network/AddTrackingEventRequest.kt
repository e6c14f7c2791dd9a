/*
 * Serializable request body that pairs one tracking event and a status string with a shipment,
 * keyed by tracking number and business id.
 */
package com.seldaro.core.feature.shipping.carrier.network

import com.seldaro.core.feature.shipping.carrier.model.ShipmentTrackingEvent
import kotlinx.serialization.Serializable

@Serializable
data class AddTrackingEventRequest(
    val trackingNumber: String = "",
    val businessId: String = "",
    val event: ShipmentTrackingEvent = ShipmentTrackingEvent(),
    val currentStatus: String = "",
)
