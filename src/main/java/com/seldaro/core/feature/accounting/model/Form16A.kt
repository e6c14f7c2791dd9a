package com.seldaro.core.feature.accounting.model

import com.seldaro.core.extension.BaseDataClass
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

// Form 16A: TDS Certificate for Non-Salary Payments

@Serializable
data class Form16A(
    val businessId: String = "",
    val financialYear: String = "",
    val tan: String = "",
    val deducteePan: String = "",
    val deducteeName: String = "",
    val section: String = "",
    @Serializable(with = MoneySerializer::class)
    val amountPaid: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class)
    val tdsDeducted: Money = Money.ZERO,
    val challanDetails: List<Challan281> = emptyList(),
    val generatedAt: String = "",
) : BaseDataClass()
