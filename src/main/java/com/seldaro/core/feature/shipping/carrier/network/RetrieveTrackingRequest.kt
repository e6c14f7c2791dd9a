/*
 * Serializable request holding a tracking number, business id and carrier, each with a default
 * value.
 */
package com.seldaro.core.feature.shipping.carrier.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveTrackingRequest(
  val trackingNumber: String = "",
  val businessId: String = "",
  val carrier: String = ""
)
