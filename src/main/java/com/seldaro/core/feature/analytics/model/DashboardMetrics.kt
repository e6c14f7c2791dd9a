/*
 * Holds one business's dashboard figures for a period as a kotlinx-serializable value. Every field
 * has a default, so a payload that omits fields still decodes, with period falling back to "TODAY"
 * and lists and maps to empty.
 */
package com.seldaro.core.feature.analytics.model

import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * Only the two Money fields use MoneySerializer; channel revenue is kept as plain Double and
 * order-status counts as Int, keyed by free-form strings.
 */
@Serializable
data class DashboardMetrics(
    val businessId:          String             = "",
    val period:              String             = "TODAY",
    @Serializable(with = MoneySerializer::class) val totalRevenue:        Money               = Money.ZERO,
    val totalOrders:         Int                = 0,
    @Serializable(with = MoneySerializer::class) val avgOrderValue:       Money               = Money.ZERO,
    val totalCustomers:      Int                = 0,
    val newCustomers:        Int                = 0,
    val returningCustomers:  Int                = 0,
    val conversionRate:      Double             = 0.0,
    val cartAbandonmentRate: Double             = 0.0,
    val revenueTrend:        List<TrendPoint>   = emptyList(),
    val orderTrend:          List<TrendPoint>   = emptyList(),
    val topProducts:         List<TopProduct>   = emptyList(),
    val topCategories:       List<TopCategory>  = emptyList(),
    val revenueByChannel:    Map<String, Double> = emptyMap(),
    val ordersByStatus:      Map<String, Int>   = emptyMap()
)
