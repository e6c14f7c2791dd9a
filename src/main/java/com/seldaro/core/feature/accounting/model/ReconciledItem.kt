/*
 * Records one match of a bank statement transaction to a voucher line item, with type, time,
 * matcher and amount.
 */
package com.seldaro.core.feature.accounting.model

import com.seldaro.core.extension.BaseDataClass
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * Defaults on every field let decoding omit any key; matchType then becomes AUTO.
 */
@Serializable
data class ReconciledItem(
    val statementItemId: String = "",
    val bookItemId: String = "",
    val matchType: String = "AUTO",
    val matchedAt: String = "",
    val matchedBy: String = "",
    @Serializable(with = MoneySerializer::class)
    val amount: Money = Money.ZERO,
    val statementItem: BankTransaction? = null,
    val bookItem: VoucherLineItem? = null
) : BaseDataClass()
