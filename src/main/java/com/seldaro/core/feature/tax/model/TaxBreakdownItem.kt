package com.seldaro.core.feature.tax.model

import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * A single tax component in the breakdown.
 */
@Serializable
data class TaxBreakdownItem(
    val name: String = "",
    val rate: Double = 0.0,
    @Serializable(with = MoneySerializer::class) val amount: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class) val taxableAmount: Money = Money.ZERO
)
