/*
 * Holds a gathering's budget snapshot as a serializable data class, with its three money amounts
 * encoded through MoneySerializer and a per-category breakdown.
 */
package com.seldaro.core.feature.gathering.feature.budget.model

import com.seldaro.core.extension.BaseDataClass
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so missing values decode as zero money, "INR" and no categories;
 * remaining is stored as given, not computed from totalBudget and spent.
 */
@Serializable
data class Budget(
    val gatheringId: String = "",
    @Serializable(with = MoneySerializer::class) val totalBudget: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class) val spent: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class) val remaining: Money = Money.ZERO,
    val currency: String = "INR",
    val categories: List<CategorySummary> = emptyList(),
) : BaseDataClass()
