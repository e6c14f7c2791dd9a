/*
 * Serializable result of a tax calculation: three Money amounts, a list of TaxBreakdownItem
 * entries and an interstate flag.
 */
package com.seldaro.core.feature.tax.model

import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * Each Money field names MoneySerializer explicitly; every field has a default of zero, empty or
 * false.
 */
@Serializable
data class TaxCalculationResult(
    @Serializable(with = MoneySerializer::class)
    val subtotal: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class)
    val totalTax: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class)
    val totalAmount: Money = Money.ZERO,
    val taxBreakdown: List<TaxBreakdownItem> = emptyList(),
    val isInterState: Boolean = false
)
