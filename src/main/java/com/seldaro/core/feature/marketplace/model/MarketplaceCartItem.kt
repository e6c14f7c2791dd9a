/*
 * Holds one product line of a marketplace cart as a serializable value, with the product, its
 * store, the quantity and the price.
 */
package com.seldaro.core.feature.marketplace.model

import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so kotlinx decoding fills in any missing key; unitPrice goes through
 * MoneySerializer.
 */
@Serializable
data class MarketplaceCartItem(
    val productId    : String = "",
    val storeId      : String = "",
    val storeName    : String = "",
    val productName  : String = "",
    val imageUrl     : String = "",
    val quantity     : Int    = 1,
    @Serializable(with = MoneySerializer::class) val unitPrice: Money = Money.ZERO,
    val currencyCode : String = "INR",
    val cartId       : String = "",
    val addedAt      : Long   = 0L,
)
