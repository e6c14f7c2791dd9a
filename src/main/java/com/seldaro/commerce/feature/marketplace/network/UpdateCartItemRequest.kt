/*
 * Serializable body setting a cart item's quantity, which has no default, unlike when adding.
 */
package com.seldaro.commerce.feature.marketplace.network

import kotlinx.serialization.Serializable

@Serializable
data class UpdateCartItemRequest(
    val productId: String,
    val quantity: Int,
)
