/*
 * Describes a challan record as an immutable, serializable data class extending BaseDataClass,
 * with string fields and a Money amount.
 */
package com.seldaro.core.feature.accounting.model

import com.seldaro.core.extension.BaseDataClass
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * All properties have defaults, so decoding tolerates absent fields, and amount is encoded and
 * decoded through MoneySerializer.
 */
@Serializable
data class Challan281(
    val challanNumber: String = "",
    val challanDate: String   = "",
    val majorHead: String     = "",
    val minorHead: String     = "",
    @Serializable(with = MoneySerializer::class) val amount: Money = Money.ZERO,
    val bankName: String      = "",
    val bsrCode: String       = ""
) : BaseDataClass()
