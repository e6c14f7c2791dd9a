/*
 * Holds one serializable payment entry: a mode string, an amount encoded through MoneySerializer,
 * and a transaction reference.
 */
package com.seldaro.core.feature.sale.model

import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding accepts input that omits any of them.
 */
@Serializable
data class PaymentAllocation(
    val paymentMode: String = "",
    @Serializable(with = MoneySerializer::class)
    val amount: Money = Money.ZERO,
    val txnReference: String = ""
)
