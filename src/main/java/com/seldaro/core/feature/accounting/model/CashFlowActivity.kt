/*
 * Serializable cash-flow entry pairing description and category text with a Money amount encoded
 * through MoneySerializer.
 */
package com.seldaro.core.feature.accounting.model

import com.seldaro.core.extension.BaseDataClass
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * All fields default, so an empty instance holds blank strings and Money.ZERO.
 */
@Serializable
data class CashFlowActivity(
    val description: String = "",
    @Serializable(MoneySerializer::class) val amount: Money = Money.ZERO,
    val category: String = ""
) : BaseDataClass()
