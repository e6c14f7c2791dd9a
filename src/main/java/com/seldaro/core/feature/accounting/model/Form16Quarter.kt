/*
 * Holds one quarter's gross salary and TDS deducted as a serializable record, with both amounts
 * encoded through MoneySerializer.
 */
package com.seldaro.core.feature.accounting.model

import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding input without a field yields an empty quarter or
 * Money.ZERO instead of failing.
 */
@Serializable
data class Form16Quarter(
    val quarter: String = "",
    @Serializable(with = MoneySerializer::class) val grossSalary: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class) val tdsDeducted: Money = Money.ZERO
)
