/*
 * Serializable request body for updating a price tier, with unitPrice encoded through
 * MoneySerializer.
 */
package com.seldaro.core.feature.pricing.network

import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding accepts missing keys; unitPrice falls back to Money.ZERO
 * and discountType to PERCENT.
 */
@Serializable
data class UpdatePriceTierRequest(
    val id: String = "",
    val priceRuleId: String = "",
    val productId: String = "",
    val minQuantity: Int? = null,
    val maxQuantity: Int? = null,
    @Serializable(with = MoneySerializer::class) val unitPrice: Money = Money.ZERO,
    val discountPercent: Double? = null,
    val discountType: String = "PERCENT",
    val isActive: Boolean? = null,
)
