/*
 * Serializable record of one collection, holding the collectee, section and rate, the two amounts
 * as Money, and challan details.
 */
package com.seldaro.core.feature.accounting.model

import com.seldaro.core.extension.BaseDataClass
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding accepts input that leaves any field out; dates stay
 * unparsed strings, and the Money fields are encoded through MoneySerializer.
 */
@Serializable
data class TcsCollection(
    val collecteePan: String = "",
    val collecteeName: String = "",
    val section: String = "",
    val rate: Double = 0.0,
    @Serializable(with = MoneySerializer::class) val amountCollected: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class) val tcsCollected: Money = Money.ZERO,
    val dateOfCollection: String = "",
    val challanNumber: String = "",
    val challanDate: String = ""
) : BaseDataClass()
