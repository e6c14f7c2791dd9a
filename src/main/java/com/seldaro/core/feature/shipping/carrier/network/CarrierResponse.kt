/*
 * Serializable carrier response whose fields all have defaults, so keys missing from the decoded
 * input fall back to those defaults, including a null payload.
 */
package com.seldaro.core.feature.shipping.carrier.network

import com.seldaro.core.feature.shipping.carrier.model.ShippingCarrier
import kotlinx.serialization.Serializable

@Serializable
data class CarrierResponse(
    val status: String = "",
    val message: String = "",
    val payload: ShippingCarrier? = null,
)
