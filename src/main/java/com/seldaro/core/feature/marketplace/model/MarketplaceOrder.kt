/*
 * Holds one marketplace order as a kotlinx-serialized record. Every field has a default, so
 * decoding works when keys are absent, and subtotal is encoded through MoneySerializer.
 */
package com.seldaro.core.feature.marketplace.model

import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * New orders default to PLACED status. itemCount is stored separately and is not derived from
 * items.
 */
@Serializable
data class MarketplaceOrder(
    val orderId: String = "",
    val storeId: String = "",
    val storeName: String = "",
    val items: List<MarketplaceCartItem> = emptyList(),
    @Serializable(with = MoneySerializer::class)
    val subtotal: Money = Money.ZERO,
    val status: String = "PLACED",
    val createdAt: Long = 0L,
    val userId: String = "",
    val itemCount: Int = 0,
    val shippingAddressId: String = "",
    val paymentMethod: String = "",
    val notes: String = "",
    val updatedAt: Long = 0L,
)
