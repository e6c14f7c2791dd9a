/*
 * Holds one product's stock valuation as a serializable record: quantity, unit cost and retail
 * prices, their totals, category and a margin percent, with each Money field encoded through
 * MoneySerializer.
 */
package com.seldaro.core.feature.analytics.model

import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization treats each key as optional and decodes a
 * missing one to that default.
 */
@Serializable
public data class ProductValuation(
    val productId: String = "",
    val productName: String = "",
    val sku: String = "",
    val quantity: Long = 0,
    @Serializable(with = MoneySerializer::class)
    val costPrice: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class)
    val retailPrice: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class)
    val totalCostValue: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class)
    val totalRetailValue: Money = Money.ZERO,
    val categoryId: String = "",
    val categoryName: String = "",
    val marginPercent: Double = 0.0,
)
