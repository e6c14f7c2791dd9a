package com.seldaro.core.feature.analytics.model

import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * Hourly sales data.
 */
@Serializable
data class HourlySales(
    val hour: Int = 0,
    @Serializable(with = MoneySerializer::class) val revenue: Money = Money.ZERO,
    val orderCount: Int = 0,
    @Serializable(with = MoneySerializer::class) val avgOrderValue: Money = Money.ZERO,
)
