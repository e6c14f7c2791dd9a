package com.seldaro.core.feature.analytics.model

import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * Discount impact analysis.
 */
@Serializable
data class DiscountImpact(
    @Serializable(with = MoneySerializer::class)
    val totalDiscountAmount: Money = Money.ZERO,
    val ordersWithDiscount: Int = 0,
    val ordersWithoutDiscount: Int = 0,
    val avgDiscountPercent: Double = 0.0,
    @Serializable(with = MoneySerializer::class)
    val avgOrderValueWithDiscount: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class)
    val avgOrderValueWithoutDiscount: Money = Money.ZERO,
    val revenueImpactPercent: Double = 0.0,
    val topDiscounts: List<DiscountUsage> = emptyList()
)
