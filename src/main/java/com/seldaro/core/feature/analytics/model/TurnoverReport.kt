package com.seldaro.core.feature.analytics.model

import kotlinx.serialization.Serializable

/**
 * Summary of inventory turnover efficiency over a date range.
 */
@Serializable
data class TurnoverReport(
    val businessId: String = "",
    val storeId: String = "",
    val startDate: String = "",
    val endDate: String = "",
    val averageTurnoverRate: Double = 0.0,
    val categories: List<com.seldaro.core.feature.analytics.model.CategoryPerformance> = emptyList(),
    val generatedAt: String = "",
    val daysOfInventory: Double = 0.0,
    val totalSalesValue: Double = 0.0,
    val averageInventoryValue: Double = 0.0,
    val fastMovingCount: Int = 0,
    val slowMovingCount: Int = 0,
    val deadStockCount: Int = 0,
)
