/*
 * Serializable envelope for a list of shipping labels; absent keys decode to an empty status and
 * message and a null payload.
 */
package com.seldaro.core.feature.shipping.carrier.network

import com.seldaro.core.feature.shipping.carrier.model.ShippingLabel
import kotlinx.serialization.Serializable

@Serializable
data class LabelListResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<ShippingLabel>? = null,
)
