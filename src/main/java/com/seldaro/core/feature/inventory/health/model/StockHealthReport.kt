package com.seldaro.core.feature.inventory.health.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Data class representing a stock health report.
 *
 * @property id The unique identifier of the stock health report.
 * @property businessId The unique identifier of the business to which this report belongs.
 * @property storeId The unique identifier of the store to which this report belongs.
 * @property items A list of individual stock health items.
 * @property totalStockValue The total value of the stock in the report.
 * @property totalCostValue The total cost of the stock in the report.
 * @property totalPotentialProfit The total potential profit of the stock in the report.
 * @property fastMovingCount The count of fast-moving stock items.
 * @property normalCount The count of normal-moving stock items.
 * @property slowMovingCount The count of slow-moving stock items.
 * @property deadStockCount The count of dead stock items.
 * @property analyzedAt The timestamp of when the report was analyzed.
 */
@Serializable
data class StockHealthReport(

    @SerialName("_id")
    val id: String = "",

    val businessId: String = "",
    val storeId: String = "",

    val items: List<StockHealth> = emptyList(),

    val totalStockValue: Double = 0.0,
    val totalCostValue: Double = 0.0,
    val totalPotentialProfit: Double = 0.0,

    val fastMovingCount: Int = 0,
    val normalCount: Int = 0,
    val slowMovingCount: Int = 0,
    val deadStockCount: Int = 0,

    val analyzedAt: String = ""
)
