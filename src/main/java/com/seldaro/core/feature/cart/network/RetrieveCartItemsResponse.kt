/*
 * Carries cart items along with a status and a message, as decoded from a JSON response.
 */
package com.seldaro.core.feature.cart.network

import com.seldaro.core.feature.cart.model.CartItem
import kotlinx.serialization.Serializable

/**
 * Absent keys fall back to the defaults, so a response without a payload yields an empty list.
 */
@Serializable
data class RetrieveCartItemsResponse(
  val status: String = "SUCCESS",
  val message: String = "Retrieved successfully",
  val payload: List<CartItem> = emptyList(),
)
