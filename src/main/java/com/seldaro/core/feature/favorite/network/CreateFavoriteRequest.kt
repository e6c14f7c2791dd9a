/*
 * Serializable request body that stores a product as a favorite, sending a snapshot of its name,
 * image and price along with the user, product and business ids.
 */
package com.seldaro.core.feature.favorite.network

import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

@Serializable
data class CreateFavoriteRequest(
    val userId: String = "",
    val productId: String = "",
    val businessId: String = "",
    val productName: String = "",
    val productImage: String = "",
    @Serializable(with = MoneySerializer::class)
    val productPrice: Money = Money.ZERO,
)
