package com.seldaro.core.feature.analytics.model

import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

// ============================================================================
// SALES DOMAIN
// ============================================================================

@Serializable
data class SalesAnalytics(
    val businessId: String = "",
    val period: String = "THIS_MONTH",
    @Serializable(with = MoneySerializer::class)
    val totalGrossSales: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class)
    val totalNetSales: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class)
    val totalRefunds: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class)
    val totalDiscounts: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class)
    val totalTaxCollected: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class)
    val totalShippingRevenue: Money = Money.ZERO,
    val totalOrders: Int = 0,
    val totalUnitsSold: Int = 0,
    @Serializable(with = MoneySerializer::class)
    val avgOrderValue: Money = Money.ZERO,
    val hourlyBreakdown: List<HourlySales> = emptyList(),
    val dailyBreakdown: List<TrendPoint> = emptyList(),
    val weeklyBreakdown: List<WeeklySales> = emptyList(),
    val paymentMethodBreakdown: List<PaymentMethodSales> = emptyList(),
    val discountImpact: DiscountImpact = DiscountImpact(),
    val salesByChannel: List<ChannelSales> = emptyList(),
    val refundBreakdown: List<RefundSummary> = emptyList(),
    val generatedAt: String = "",
)
