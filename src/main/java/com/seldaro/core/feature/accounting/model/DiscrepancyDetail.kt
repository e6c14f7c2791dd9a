package com.seldaro.core.feature.accounting.model

import com.seldaro.core.extension.BaseDataClass
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * Describes a single discrepancy between a bank statement line and the ledger.
 */
@Serializable
data class DiscrepancyDetail(
    val type: String = "AMOUNT_MISMATCH",
    val statementItem: BankTransaction? = null,
    val bookItem: VoucherLineItem? = null,
    @Serializable(with = MoneySerializer::class)
    val difference: Money = Money.ZERO,
    val suggestedAction: String = "",
) : BaseDataClass()
