package com.seldaro.core.feature.tax.model

import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * Generic taxable line item.
 */
@Serializable
data class TaxableItem(
    val productId: String = "",
    val quantity: Int = 1,
    @Serializable(with = MoneySerializer::class)
    val unitPrice: Money = Money.ZERO,
    val hsnCode: String = "",
    val taxRate: Double = 0.0,
)
