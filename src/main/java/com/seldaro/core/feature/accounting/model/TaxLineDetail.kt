package com.seldaro.core.feature.accounting.model

import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/** Tax carried by one voucher line: type, rate, taxable base and tax amount. */
@Serializable
data class TaxLineDetail(
    val taxType: TaxType = TaxType.GST,
    val rate: Double = 0.0,
    @Serializable(with = MoneySerializer::class) val taxableAmount: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class) val taxAmount: Money = Money.ZERO,
    val hsnSacCode: String = "",
)
