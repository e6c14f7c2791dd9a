package com.seldaro.core.feature.pricing.model

import com.seldaro.core.extension.BaseDataClass
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * A single quantity/discount breakpoint of a price rule.
 */
@Serializable
data class PriceTier(
    val priceRuleId: String      = "",
    val productId: String        = "",
    val minQuantity: Int         = 1,
    val maxQuantity: Int         = Int.MAX_VALUE,
    @Serializable(with = MoneySerializer::class)
    val unitPrice: Money         = Money.ZERO,
    val discountPercent: Double  = 0.0,
    val discountType: String     = "PERCENT",
    val isActive: Boolean        = true,
) : BaseDataClass()
