/*
 * Holds one bank account's statement for a period (opening and closing balances, transactions,
 * currency and format) as a serializable value.
 */
package com.seldaro.core.feature.accounting.model

import com.seldaro.core.extension.BaseDataClass
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding can omit any of them; the two Money balances are encoded
 * through MoneySerializer.
 */
@Serializable
data class BankStatement(
    val bankAccountId: String = "",
    val statementDate: String = "",
    val periodStart: String = "",
    val periodEnd: String = "",
    @Serializable(with = MoneySerializer::class) val openingBalance: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class) val closingBalance: Money = Money.ZERO,
    val transactions: List<BankTransaction> = emptyList(),
    val currency: String = "INR",
    val format: String = "CSV"
) : BaseDataClass()
