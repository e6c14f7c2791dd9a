/*
 * Holds one collection record as a serializable value, with Money amounts and string fields for
 * the section, collectee and challan.
 */
package com.seldaro.core.feature.accounting.model

import com.seldaro.core.extension.BaseDataClass
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding accepts missing keys, and both Money fields are encoded
 * through MoneySerializer.
 */
@Serializable
data class TcsDetail(
    val section: String = "",
    val rate: Double = 0.0,
    val threshold: Double = 0.0,
    @Serializable(MoneySerializer::class)
    val amountCollected: Money = Money.ZERO,
    @Serializable(MoneySerializer::class)
    val tcsCollected: Money = Money.ZERO,
    val collecteePan: String = "",
    val collecteeName: String = "",
    val dateOfCollection: String = "",
    val challanNumber: String = "",
    val challanDate: String = ""
) : BaseDataClass()
