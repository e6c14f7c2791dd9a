/*
 * Holds one payment method's sales figures as a serializable analytics record.
 */
package com.seldaro.core.feature.analytics.model

import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding tolerates missing fields; both Money values are
 * encoded through MoneySerializer.
 */
@Serializable
data class PaymentMethodSales(
    val method: String = "",
    @Serializable(with = MoneySerializer::class) val revenue: Money = Money.ZERO,
    val orderCount: Int = 0,
    val percentage: Double = 0.0,
    @Serializable(with = MoneySerializer::class) val avgTransactionValue: Money = Money.ZERO,
)
