/*
 * Holds a serializable stock valuation summary for one business and store, with retail and cost
 * totals plus per-product entries; defaults let decoding skip absent fields.
 */
package com.seldaro.core.feature.analytics.model

import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * The Money totals go through MoneySerializer, while potentialProfit is a stored Double and is not
 * computed from them here.
 */
@Serializable
data class StockValuationReport(
    val businessId: String = "",
    val storeId: String = "",
    @Serializable(with = MoneySerializer::class)
    val totalRetailValue: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class)
    val totalCostValue: Money = Money.ZERO,
    val totalItems: Long = 0,
    val totalUnits: Long = 0,
    val products: List<ProductValuation> = emptyList(),
    val generatedAt: String = "",
    val potentialProfit: Double = 0.0,
    val totalProducts: Int = 0
)
