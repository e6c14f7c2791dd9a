/*
 * Request body for adding a product to a wishlist, with an optional price alert and both money
 * fields encoded through MoneySerializer.
 */
package com.seldaro.core.feature.wishlist.network

import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding input that omits a field still succeeds, filling empty
 * strings, false or Money.ZERO.
 */
@Serializable
data class AddWishlistItemRequest(
    val wishlistId: String = "",
    val userId: String = "",
    val productId: String = "",
    val productName: String = "",
    val imageUrl: String = "",
    @Serializable(MoneySerializer::class) val price: Money = Money.ZERO,
    val priceAlertEnabled: Boolean = false,
    @Serializable(MoneySerializer::class) val targetPrice: Money = Money.ZERO,
)
