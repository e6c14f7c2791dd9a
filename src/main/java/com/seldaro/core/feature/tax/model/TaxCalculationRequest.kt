/*
 * Carries the inputs for one tax calculation as a serializable value.
 */
package com.seldaro.core.feature.tax.model

import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input with missing keys; both Money amounts
 * use MoneySerializer and default to Money.ZERO.
 */
@Serializable
data class TaxCalculationRequest(
    val businessId: String = "",
    val storeId: String = "",
    val items: List<TaxableItem> = emptyList(),
    @Serializable(with = MoneySerializer::class) val shippingAmount: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class) val discountAmount: Money = Money.ZERO,
    val customerAddress: String = "",
)
