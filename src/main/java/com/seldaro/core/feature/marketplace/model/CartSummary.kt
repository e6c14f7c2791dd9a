/*
 * Holds a serializable snapshot of a cart: its items, store groups, subtotal, item count and
 * currency symbol.
 */
package com.seldaro.core.feature.marketplace.model

import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent keys decode fine; the subtotal is encoded through
 * MoneySerializer.
 */
@Serializable
data class CartSummary(
    val items: List<MarketplaceCartItem> = emptyList(),
    @Serializable(with = MoneySerializer::class) val subtotal: Money = Money.ZERO,
    val totalItems: Int = 0,
    val currencySymbol: String = "",
    val storeGroups: List<MarketplaceStoreGroup> = emptyList()
)
