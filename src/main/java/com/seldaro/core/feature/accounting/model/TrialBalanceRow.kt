/*
 * Carries one account's line in a trial balance: text fields identifying the account, plus debit
 * and credit amounts encoded through MoneySerializer.
 */
package com.seldaro.core.feature.accounting.model

import com.seldaro.core.extension.BaseDataClass
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding input that omits a field still succeeds, and an absent
 * debit or credit becomes Money.ZERO.
 */
@Serializable
data class TrialBalanceRow(
    val accountId: String = "",
    val accountCode: String = "",
    val accountName: String = "",
    val accountType: String = "",

    @Serializable(with = MoneySerializer::class)
    val debit: Money = Money.ZERO,

    @Serializable(with = MoneySerializer::class)
    val credit: Money = Money.ZERO
) : BaseDataClass()
