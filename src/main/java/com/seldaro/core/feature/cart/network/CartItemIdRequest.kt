package com.seldaro.core.feature.cart.network

import kotlinx.serialization.Serializable

/** Body of `POST /api/cart/remove`: the cart line to remove. */
@Serializable
data class CartItemIdRequest(
    val cartItemId: String,
)
