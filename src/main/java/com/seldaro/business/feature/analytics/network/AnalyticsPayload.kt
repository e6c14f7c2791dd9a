/*
 * Holds an analytics summary decoded with kotlinx.serialization: totals, revenue keyed by date
 * string, product and order lists, and counts by payment method and status.
 */
package com.seldaro.business.feature.analytics.network

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so input missing any field still decodes, leaving zero or an empty
 * collection there.
 */
@Serializable
data class AnalyticsPayload(
    val totalSales: Long = 0L,
    val totalOrders: Long = 0L,
    val totalCustomers: Long = 0L,
    val averageOrderValue: Long = 0L,
    val topProducts: List<TopProductItem> = emptyList(),
    val revenueByDate: Map<String, Long> = emptyMap(),
    val totalProducts: Long = 0L,
    val pendingOrders: Long = 0L,
    val lowStockProducts: List<LowStockProductItem> = emptyList(),
    val recentOrders: List<RecentOrderItem> = emptyList(),
    val salesByPaymentMethod: Map<String, Long> = emptyMap(),
    val ordersByStatus: Map<String, Long> = emptyMap(),
)
