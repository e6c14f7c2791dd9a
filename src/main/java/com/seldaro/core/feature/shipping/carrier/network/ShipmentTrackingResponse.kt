/*
 * Serializable response with a status, a message and a tracking payload that defaults to null, so
 * a response without a payload still decodes.
 */
package com.seldaro.core.feature.shipping.carrier.network

import com.seldaro.core.feature.shipping.carrier.model.ShipmentTracking
import kotlinx.serialization.Serializable

@Serializable
data class ShipmentTrackingResponse(
  val status: String = "",
  val message: String = "",
  val payload: ShipmentTracking? = null
)
