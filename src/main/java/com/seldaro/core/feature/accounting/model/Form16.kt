/*
 * Holds one employee's salary figures, deducted amount and per-quarter entries for a business and
 * financial year as an immutable record that kotlinx.serialization can encode.
 */
package com.seldaro.core.feature.accounting.model

import com.seldaro.core.extension.BaseDataClass
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding succeeds when any key is absent. The four Money
 * amounts start at Money.ZERO and are encoded through MoneySerializer.
 */
@Serializable
data class Form16(
    val businessId: String = "",
    val financialYear: String = "",
    val tan: String = "",
    val pan: String = "",
    val employeeName: String = "",
    val employeePan: String = "",
    @Serializable(with = MoneySerializer::class) val grossSalary: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class) val exemptions: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class) val taxableSalary: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class) val tdsDeducted: Money = Money.ZERO,
    val quarters: List<Form16Quarter> = emptyList(),
    val generatedAt: String = ""
) : BaseDataClass()
