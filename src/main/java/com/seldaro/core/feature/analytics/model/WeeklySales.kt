package com.seldaro.core.feature.analytics.model

import com.seldaro.core.feature.money.Money
import kotlinx.serialization.Serializable

/** Weekly sales breakdown entry. */
@Serializable
data class WeeklySales(
    val week: String = "",
    val startDate: String = "",
    val endDate: String = "",
    @kotlinx.serialization.Serializable(with = com.seldaro.core.feature.money.MoneySerializer::class)
    val revenue: Money = Money.ZERO,
    val orderCount: Int = 0,
    val growthPercent: Double = 0.0,
)
