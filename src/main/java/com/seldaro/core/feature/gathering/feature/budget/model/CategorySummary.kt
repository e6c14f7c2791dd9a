/*
 * Carries one budget category's allocated and spent Money plus its item count, with both Money
 * fields encoded through MoneySerializer.
 */
package com.seldaro.core.feature.gathering.feature.budget.model

import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a missing key decodes as OTHER, zero Money or 0.
 */
@Serializable
data class CategorySummary(
    val category: String = "OTHER",
    @Serializable(with = MoneySerializer::class) val allocated: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class) val spent: Money = Money.ZERO,
    val itemCount: Int = 0
)
