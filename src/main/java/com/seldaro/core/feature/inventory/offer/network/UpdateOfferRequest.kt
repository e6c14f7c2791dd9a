/*
 * Holds an offer update as a serializable request body; every field, amounts included, is a string
 * that defaults to empty when omitted.
 */
package com.seldaro.core.feature.inventory.offer.network

import kotlinx.serialization.Serializable

@Serializable
data class UpdateOfferRequest(
  val name: String = "",
  val id: String = "",
  val offerAmount: String = "",
  val minimumAmount: String = "",
  val description: String = "",
  val businessId: String = "",
  val storeId: String = "",
  val userId: String = "",
)
