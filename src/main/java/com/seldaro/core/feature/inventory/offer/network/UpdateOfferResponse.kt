/*
 * Models the serializable reply to an offer update: status and message strings, plus an Offer
 * payload that is null when the reply omits it.
 */
package com.seldaro.core.feature.inventory.offer.network

import com.seldaro.core.feature.inventory.offer.model.Offer
import kotlinx.serialization.Serializable

@Serializable
data class UpdateOfferResponse(
  val status: String = "",
  val message: String = "",
  val payload: Offer? = null,
)
