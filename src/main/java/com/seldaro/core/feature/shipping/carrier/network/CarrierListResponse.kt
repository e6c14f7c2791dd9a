/*
 * Serializable response carrying a list of shipping carriers; the payload is null when absent,
 * while status and message default to empty strings.
 */
package com.seldaro.core.feature.shipping.carrier.network

import com.seldaro.core.feature.shipping.carrier.model.ShippingCarrier
import kotlinx.serialization.Serializable

@Serializable
data class CarrierListResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<ShippingCarrier>? = null
)
