/*
 * Serializable reply holder whose defaults let absent status, message or payload fields still
 * decode.
 */
package com.seldaro.core.feature.call.network

import kotlinx.serialization.Serializable

@Serializable
data class TrackNegotiationResponse(
  val status: String = "",
  val message: String = "",
  val payload: TrackNegotiationPayload? = null
)
