package com.seldaro.core.feature.accounting.model

import com.seldaro.core.extension.BaseDataClass
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * A single debit/credit line within a voucher.
 * Amounts are Money.
 */
@Serializable
data class VoucherLineItem(
    val accountId: String = "",
    val accountCode: String = "",
    val accountName: String = "",
    @Serializable(with = MoneySerializer::class) val debit: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class) val credit: Money = Money.ZERO,
    val narration: String = "",
    val taxDetails: TaxLineDetail? = null,
    /** Optional dimension tags (e.g. departmentId -> id). */
    val dimensions: Map<String, String> = emptyMap(),
) : BaseDataClass()
