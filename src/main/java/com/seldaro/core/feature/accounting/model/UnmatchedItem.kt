/*
 * Holds one accounting item's amount, date, narration and reference as a serializable record,
 * optionally linked to a bank transaction and a voucher line item.
 */
package com.seldaro.core.feature.accounting.model

import com.seldaro.core.extension.BaseDataClass
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so input can omit any of them; amount is encoded through
 * MoneySerializer and falls back to Money.ZERO, while source falls back to STATEMENT.
 */
@Serializable
data class UnmatchedItem(
    val itemId: String = "",
    val source: String = "STATEMENT",
    @Serializable(with = MoneySerializer::class)
    val amount: Money = Money.ZERO,
    val date: String = "",
    val narration: String = "",
    val reference: String = "",
    val statementItem: BankTransaction? = null,
    val bookItem: VoucherLineItem? = null
) : BaseDataClass()
