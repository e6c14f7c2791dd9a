/*
 * Holds a profit-and-loss summary for one business over a from/to date range: revenue, expense and
 * net totals plus per-account balance lists, serialized with kotlinx.serialization.
 */
package com.seldaro.core.feature.accounting.model

import com.seldaro.core.extension.BaseDataClass
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding data that omits a field yields an empty string,
 * Money.ZERO or an empty list instead of failing; netProfit is stored as given, not derived from
 * the totals.
 */
@Serializable
data class ProfitAndLossReport(
    val businessId: String = "",
    val fromDate: String = "",
    val toDate: String = "",
    @Serializable(with = MoneySerializer::class) val totalRevenue: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class) val totalExpenses: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class) val netProfit: Money = Money.ZERO,
    val revenueAccounts: List<AccountBalance> = emptyList(),
    val expenseAccounts: List<AccountBalance> = emptyList()
) : BaseDataClass()
