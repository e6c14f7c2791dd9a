/*
 * Models a shipment's tracking record as a serializable data class. Every field has a default, so
 * kotlinx.serialization can decode input that omits any of them, and the status is a plain string
 * taken from the companion's constants.
 */
package com.seldaro.core.feature.shipping.carrier.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

@Serializable
data class ShipmentTracking(
    val trackingNumber: String = "",
    val businessId: String = "",
    val carrier: String = "",
    val events: List<ShipmentTrackingEvent> = emptyList(),
    val estimatedDelivery: String = "",
    val currentStatus: String = STATUS_PENDING
) : BaseDataClass() {
    companion object {
        const val STATUS_PENDING = "PENDING"
        const val STATUS_PICKED_UP = "PICKED_UP"
        const val STATUS_IN_TRANSIT = "IN_TRANSIT"
        const val STATUS_OUT_FOR_DELIVERY = "OUT_FOR_DELIVERY"
        const val STATUS_DELIVERED = "DELIVERED"
        const val STATUS_RETURNED = "RETURNED"
        const val STATUS_FAILED = "FAILED"
        /**
         * Builds a new record with events left empty and currentStatus left at STATUS_PENDING;
         * estimatedDelivery is an empty string when the caller omits it.
         */
        fun create(
            trackingNumber: String,
            businessId: String,
            carrier: String,
            estimatedDelivery: String = ""
        ) = ShipmentTracking(
            trackingNumber = trackingNumber,
            businessId = businessId,
            carrier = carrier,
            estimatedDelivery = estimatedDelivery
        )
    }
}
