package com.seldaro.core.feature.cart.network

import kotlinx.serialization.Serializable

/**
 * Outcome of a cart call that returns no items (remove, clear).
 */
@Serializable
data class CartStatusResponse(
    val status: String = "",
    val message: String = "",
)
