/*
 * Holds a serializable trial balance for one business as of a date: its rows plus debit and credit
 * totals as Money.
 */
package com.seldaro.core.feature.accounting.model

import com.seldaro.core.extension.BaseDataClass
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts missing keys; both totals are encoded through
 * MoneySerializer.
 */
@Serializable
data class TrialBalanceReport(
    val businessId: String = "",
    val asOfDate: String = "",
    val rows: List<TrialBalanceRow> = emptyList(),
    @Serializable(with = MoneySerializer::class)
    val totalDebit: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class)
    val totalCredit: Money = Money.ZERO,
) : BaseDataClass()
