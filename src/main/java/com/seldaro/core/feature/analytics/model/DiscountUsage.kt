package com.seldaro.core.feature.analytics.model

import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * Discount code performance.
 */
@Serializable
data class DiscountUsage(
    val code: String = "",
    val timesUsed: Int = 0,
    @Serializable(with = MoneySerializer::class) val totalDiscountAmount: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class) val totalOrderRevenue: Money = Money.ZERO,
)
