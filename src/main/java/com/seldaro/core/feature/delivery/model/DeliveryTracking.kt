/*
 * Holds one order's delivery tracking record as a serializable value whose fields all have
 * defaults, so a record can be built or decoded with only some fields present.
 */
package com.seldaro.core.feature.delivery.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Fields missing from decoded input take these defaults: empty strings, an empty timeline, and the
 * status "PROCESSING".
 */
@Serializable
data class DeliveryTracking(
    val orderId: String = "",
    val trackingNumber: String = "",
    val carrier: String = "",
    val carrierTrackingUrl: String = "",
    val status: String = "PROCESSING",
    val estimatedDelivery: String = "",
    val actualDelivery: String = "",
    val deliveryAddress: String = "",
    val timeline: List<DeliveryEvent> = emptyList(),
    val deliveryPerson: String = "",
    val deliveryPhone: String = "",
    val deliveryInstructions: String = "",
    val signatureUrl: String = "",
    val proofOfDeliveryUrl: String = ""
) : BaseDataClass()
