/*
 * Carries one product's sales and margin figures as a serializable value.
 */
package com.seldaro.core.feature.analytics.model

import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * Each property has a default, so decoding input missing a key yields empty text or zero; Money
 * fields go through MoneySerializer.
 */
@Serializable
data class ProductMargin(
    val productId: String = "",
    val productName: String = "",
    val sku: String = "",
    val unitsSold: Long = 0L,
    @Serializable(MoneySerializer::class) val revenue: Money = Money.ZERO,
    @Serializable(MoneySerializer::class) val cost: Money = Money.ZERO,
    @Serializable(MoneySerializer::class) val profit: Money = Money.ZERO,
    val marginPercent: Double = 0.0,
)
