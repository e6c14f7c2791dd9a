/*
 * Carries one account's budget-versus-actual comparison as a serializable value, routing every
 * Money amount through MoneySerializer.
 */
package com.seldaro.core.feature.accounting.model

import com.seldaro.core.extension.BaseDataClass
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoded input missing a field gets an empty string, zero Money
 * or an empty map instead of failing; nothing here computes the variance fields from the budgeted
 * and actual amounts.
 */
@Serializable
data class AccountingVarianceLine(
    val accountId: String = "",
    val accountCode: String = "",
    val accountName: String = "",
    @Serializable(with = MoneySerializer::class)
    val budgetedAmount: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class)
    val actualAmount: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class)
    val variance: Money = Money.ZERO,
    val variancePercentage: Double = 0.0,
    @Serializable(with = MoneySerializer::class)
    val volumeVariance: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class)
    val rateVariance: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class)
    val mixVariance: Money = Money.ZERO,
    val dimensions: Map<String, String> = emptyMap(),
) : BaseDataClass()
