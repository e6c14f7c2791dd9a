/*
 * Holds a serializable snapshot of one business's cash flow over a date range: operating,
 * investing and financing totals, net flow, opening and closing cash, and the activity lists
 * behind each section. Every field has a default, so decoding fills in any absent field.
 */
package com.seldaro.core.feature.accounting.model

import com.seldaro.core.extension.BaseDataClass
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * Nothing here computes or checks netCashFlow or closingCash against the section totals; they keep
 * whatever values the constructor or decoder supplies.
 */
@Serializable
data class CashFlowReport(
    val businessId: String = "",
    val fromDate: String = "",
    val toDate: String = "",
    val method: String = "INDIRECT",
    @Serializable(with = MoneySerializer::class)
    val operatingCashFlow: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class)
    val investingCashFlow: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class)
    val financingCashFlow: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class)
    val netCashFlow: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class)
    val openingCash: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class)
    val closingCash: Money = Money.ZERO,
    val operatingActivities: List<CashFlowActivity> = emptyList(),
    val investingActivities: List<CashFlowActivity> = emptyList(),
    val financingActivities: List<CashFlowActivity> = emptyList(),
) : BaseDataClass()
