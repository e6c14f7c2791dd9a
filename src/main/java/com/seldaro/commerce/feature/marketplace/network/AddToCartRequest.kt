/*
 * Serializable cart-add body; quantity defaults to one when omitted.
 */
package com.seldaro.commerce.feature.marketplace.network

import kotlinx.serialization.Serializable

@Serializable
data class AddToCartRequest(
    val productId: String,
    val storeId: String,
    val quantity: Int = 1,
)
