/*
 * Serializable refund row of a reason, count, amount and percentage. Every field has a default, so
 * decoding can omit any of them, and amount is encoded through MoneySerializer.
 */
package com.seldaro.core.feature.analytics.model

import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

@Serializable
data class RefundSummary(
    val reason: String = "",
    val count: Int = 0,
    @Serializable(with = MoneySerializer::class) val amount: Money = Money.ZERO,
    val percentage: Double = 0.0,
)
