/*
 * Carries a profit margin report for one business and store over a date range, with overall totals
 * and per-product margins.
 */
package com.seldaro.core.feature.analytics.model

import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so fields missing from decoded input take those values; the three
 * Money totals are encoded through MoneySerializer.
 */
@Serializable
data class ProfitMarginReport(
    val businessId: String = "",
    val storeId: String = "",
    val startDate: String = "",
    val endDate: String = "",
    val overallMarginPercent: Double = 0.0,
    @Serializable(with = MoneySerializer::class) val totalRevenue: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class) val totalCost: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class) val totalProfit: Money = Money.ZERO,
    val products: List<ProductMargin> = emptyList(),
    val generatedAt: String = "",
)
