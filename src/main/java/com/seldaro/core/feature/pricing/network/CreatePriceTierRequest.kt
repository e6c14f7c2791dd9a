/*
 * Carries the fields for creating one price tier as a kotlinx.serialization body, with Money
 * written through MoneySerializer.
 */
package com.seldaro.core.feature.pricing.network

import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * Every field has a default; the quantity range runs from 1 to Int.MAX_VALUE, so it has no upper
 * limit.
 */
@Serializable
data class CreatePriceTierRequest(
    val priceRuleId: String = "",
    val productId: String = "",
    val minQuantity: Int = 1,
    val maxQuantity: Int = Int.MAX_VALUE,
    @Serializable(with = MoneySerializer::class) val unitPrice: Money = Money.ZERO,
    val discountPercent: Double = 0.0,
    val discountType: String = "PERCENT",
    val isActive: Boolean = true,
)
