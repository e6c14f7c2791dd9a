/*
 * Holds a serializable variance report for one business, fiscal period and budget version, with
 * its lines and its budgeted, actual and variance totals and a percentage; every field has a
 * default, so it decodes even when fields are absent.
 */
package com.seldaro.core.feature.accounting.model

import com.seldaro.core.extension.BaseDataClass
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * The three Money totals are encoded through MoneySerializer, and they start at Money.ZERO, while
 * the percentage starts at 0.0.
 */
@Serializable
data class AccountingVarianceReport(
    val businessId: String = "",
    val fiscalPeriodId: String = "",
    val budgetVersionId: String = "",
    val lines: List<AccountingVarianceLine> = emptyList(),
    @Serializable(with = MoneySerializer::class) val totalBudgeted: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class) val totalActual: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class) val totalVariance: Money = Money.ZERO,
    val variancePercentage: Double = 0.0,
) : BaseDataClass()
