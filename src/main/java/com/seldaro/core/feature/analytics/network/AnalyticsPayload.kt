/*
 * Holds an analytics summary of sales totals, product and order lists, and Long values keyed by
 * date, payment method and order status strings.
 */
package com.seldaro.core.feature.analytics.network

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding fills in zero or empty for any missing field instead
 * of failing.
 */
@Serializable
data class AnalyticsPayload(
    val totalSales: Long = 0,
    val totalOrders: Long = 0,
    val totalCustomers: Long = 0,
    val averageOrderValue: Long = 0,
    val topProducts: List<TopProductItem> = emptyList(),
    val revenueByDate: Map<String, Long> = emptyMap(),
    val totalProducts: Long = 0,
    val pendingOrders: Long = 0,
    val lowStockProducts: List<LowStockProductItem> = emptyList(),
    val recentOrders: List<RecentOrderItem> = emptyList(),
    val salesByPaymentMethod: Map<String, Long> = emptyMap(),
    val ordersByStatus: Map<String, Long> = emptyMap()
)
