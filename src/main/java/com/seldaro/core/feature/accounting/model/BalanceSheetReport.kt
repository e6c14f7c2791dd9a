/*
 * Holds a serializable balance-sheet snapshot for one business as of a date, pairing per-account
 * balances for assets, liabilities and equity with their Money totals.
 */
package com.seldaro.core.feature.accounting.model

import com.seldaro.core.extension.BaseDataClass
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding fills absent fields; Money fields use MoneySerializer,
 * and the totals are stored as given, not computed from the lists.
 */
@Serializable
data class BalanceSheetReport(
    val businessId: String = "",
    val asOfDate: String = "",
    @Serializable(with = MoneySerializer::class) val totalAssets: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class) val totalLiabilities: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class) val totalEquity: Money = Money.ZERO,
    val assets: List<AccountBalance> = emptyList(),
    val liabilities: List<AccountBalance> = emptyList(),
    val equity: List<AccountBalance> = emptyList()
) : BaseDataClass()
