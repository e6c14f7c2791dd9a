/*
 * Serializable order states, each pairing a constant with a string value equal to its own name.
 */
package com.seldaro.core.feature.order.status

import kotlinx.serialization.Serializable

@Serializable
enum class OrderStatus(val value: String) {
    INITIATED("INITIATED"),
    PLACED("PLACED"), // After order is placed
    PENDING("PENDING"),
    AWAITING_CONFIRMATION("AWAITING_CONFIRMATION"),
    CONFIRMED("CONFIRMED"), // Order was confirmed
    AWAITING_PAYMENT("AWAITING_PAYMENT"),
    AWAITING_FULFILMENT("AWAITING_FULFILMENT"),
    AWAITING_SHIPMENT("AWAITING_SHIPMENT"),
    AWAITING_PICKUP("AWAITING_PICKUP"),
    PARTIALLY_PICKUP("PARTIALLY_PICKUP"),
    PARTIALLY_SHIPPED("PARTIALLY_SHIPPED"),
    COMPLETED("COMPLETED"),
    SHIPPED("SHIPPED"),
    CANCELLED("CANCELLED"),
    DECLINED("DECLINED"),
    REFUNDED("REFUNDED"),
    PARTIALLY_REFUNDED("PARTIALLY_REFUNDED"),
    DISPUTED("DISPUTED"),
    MANUAL_VERIFICATION_REQUIRED("MANUAL_VERIFICATION_REQUIRED"),
    FULFILLED("FULFILLED")
}
