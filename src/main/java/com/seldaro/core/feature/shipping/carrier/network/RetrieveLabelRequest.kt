/*
 * Serializable payload of fulfillment id, business id and tracking number; each field has a
 * default, so missing keys still decode.
 */
package com.seldaro.core.feature.shipping.carrier.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveLabelRequest(
    val fulfillmentId: String = "",
    val businessId: String = "",
    val trackingNumber: String = ""
)
