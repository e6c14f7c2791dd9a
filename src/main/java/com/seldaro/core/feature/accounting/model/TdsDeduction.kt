/*
 * Defines a serializable record of one deduction against a deductee, holding the amount paid, the
 * deducted amounts and the challan details, with a default for every field.
 */
package com.seldaro.core.feature.accounting.model

import com.seldaro.core.extension.BaseDataClass
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * Because every property has a default, kotlinx.serialization fills absent keys with empty
 * strings, 0.0 or Money.ZERO, and the four Money amounts are encoded through MoneySerializer.
 */
@Serializable
data class TdsDeduction(
 val deducteeType: String = "",
 val deducteePan: String = "",
 val deducteeName: String = "",
 val section: String = "",
 val rate: Double = 0.0,
 @Serializable(MoneySerializer::class) val amountPaid: Money = Money.ZERO,
 @Serializable(MoneySerializer::class) val tdsDeducted: Money = Money.ZERO,
 @Serializable(MoneySerializer::class) val surcharge: Money = Money.ZERO,
 @Serializable(MoneySerializer::class) val cess: Money = Money.ZERO,
 val dateOfDeduction: String = "",
 val challanNumber: String = "",
 val challanDate: String = "",
) : BaseDataClass()
