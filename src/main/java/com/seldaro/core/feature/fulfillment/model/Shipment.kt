/*
 * Holds one shipment's record as an immutable serializable value, with the status codes in the
 * companion and a factory that starts a shipment from its identifiers.
 */
package com.seldaro.core.feature.fulfillment.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding input that omits fields fills empty strings, zero, or
 * one package.
 */
@Serializable
data class Shipment(
    val fulfillmentId:        String = "",
    val orderId:              String = "",
    val businessId:           String = "",
    val carrier:              String = "",
    val trackingNumber:       String = "",
    val trackingUrl:          String = "",
    val status:               String = STATUS_CREATED,
    val statusCount:          Int    = 0,
    val shippedAt:            String = "",
    val estimatedDelivery:    String = "",
    val actualDelivery:       String = "",
    val weightKg:             Double = 0.0,
    val packageCount:         Int    = 1,
    val shippingLabelUrl:     String = "",
    val notes:                String = ""
) : BaseDataClass() {
    /**
     * Status is a plain String, so these constants name the expected values, but the type accepts
     * any other text.
     */
    companion object {
        const val STATUS_CREATED          = "CREATED"
        const val STATUS_LABEL_PRINTED    = "LABEL_PRINTED"
        const val STATUS_PICKED_UP        = "PICKED_UP"
        const val STATUS_IN_TRANSIT       = "IN_TRANSIT"
        const val STATUS_OUT_FOR_DELIVERY = "OUT_FOR_DELIVERY"
        const val STATUS_DELIVERED        = "DELIVERED"
        const val STATUS_FAILED           = "FAILED"
        const val STATUS_RETURNED         = "RETURNED"

        /**
         * Sets only the five identifiers, and the rest keep their defaults: status CREATED,
         * packageCount 1, weightKg 0.0, and empty dates.
         */
        fun create(fulfillmentId: String, orderId: String, businessId: String, carrier: String, trackingNumber: String) =
            Shipment(fulfillmentId = fulfillmentId, orderId = orderId, businessId = businessId, carrier = carrier, trackingNumber = trackingNumber)
    }
}
