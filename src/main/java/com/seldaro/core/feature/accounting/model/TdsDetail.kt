package com.seldaro.core.feature.accounting.model

import com.seldaro.core.extension.BaseDataClass
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * Tax Deducted at Source detail.
 */
@Serializable
data class TdsDetail(
    val section: String = "",                  // e.g., "194C", "194J"
    val rate: Double = 0.0,
    val threshold: Double = 0.0,
    @Serializable(MoneySerializer::class) val amountPaid: Money = Money.ZERO,
    @Serializable(MoneySerializer::class) val tdsDeducted: Money = Money.ZERO,
    @Serializable(MoneySerializer::class) val surcharge: Money = Money.ZERO,
    @Serializable(MoneySerializer::class) val cess: Money = Money.ZERO,
    val deducteePan: String = "",              // PAN of payee
    val deducteeName: String = "",
    val dateOfDeduction: String = "",
    val challanNumber: String = "",
    val challanDate: String = "",
) : BaseDataClass()
