/*
 * Holds one order's fulfillment state as a serializable immutable record whose status starts at
 * PENDING. The companion factory starts a record from order, business and store ids, leaving the
 * tracking, weight and timestamp fields at their empty defaults.
 */
package com.seldaro.core.feature.fulfillment.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization can decode a payload that lacks any
 * field; packageCount defaults to 1 rather than 0.
 */
@Serializable
data class Fulfillment(
    val orderId: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val status: String = STATUS_PENDING,
    val assignedTo: String = "",
    val itemCount: Int = 0,
    val items: List<FulfillmentItem> = emptyList(),
    val trackingNumber: String = "",
    val carrier: String = "",
    val shippingLabelUrl: String = "",
    val estimatedDelivery: String = "",
    val actualDelivery: String = "",
    val shippingAddress: String = "",
    val weightKg: Double = 0.0,
    val packageCount: Int = 1,
    val notes: String = "",
    val pickedAt: String = "",
    val packedAt: String = "",
    val shippedAt: String = "",
    val deliveredAt: String = ""
) : BaseDataClass() {

    companion object {
        /**
         * Status is a plain string, so these constants are the expected values but nothing
         * restricts it to them.
         */
        const val STATUS_PENDING = "PENDING"
        const val STATUS_PICKING = "PICKING"
        const val STATUS_PICKED = "PICKED"
        const val STATUS_PACKING = "PACKING"
        const val STATUS_PACKED = "PACKED"
        const val STATUS_READY_TO_SHIP = "READY_TO_SHIP"
        const val STATUS_SHIPPED = "SHIPPED"
        const val STATUS_DELIVERED = "DELIVERED"
        const val STATUS_FAILED = "FAILED"

        /**
         * The new record gets status PENDING and packageCount 1, and itemCount is stored as passed
         * rather than taken from items.size, so the two can differ.
         */
        fun create(
            orderId: String, businessId: String, storeId: String,
            itemCount: Int = 0, items: List<FulfillmentItem> = emptyList(),
            shippingAddress: String = ""
        ) = Fulfillment(
            orderId = orderId, businessId = businessId, storeId = storeId,
            itemCount = itemCount, items = items, shippingAddress = shippingAddress
        )
    }
}
