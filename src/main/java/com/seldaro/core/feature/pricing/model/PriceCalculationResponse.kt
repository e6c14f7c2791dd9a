/*
 * Carries a price calculation's breakdown as one serializable value: each money amount is encoded
 * through MoneySerializer and defaults to Money.ZERO, alongside a currency symbol and the names of
 * the applied rules.
 */
package com.seldaro.core.feature.pricing.model

import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input that omits any field; the class does not
 * compute or check that the discounts add up to totalDiscount.
 */
@Serializable
data class PriceCalculationResponse(
    @Serializable(MoneySerializer::class) val basePrice: Money = Money.ZERO,
    @Serializable(MoneySerializer::class) val tierDiscount: Money = Money.ZERO,
    @Serializable(MoneySerializer::class) val groupDiscount: Money = Money.ZERO,
    @Serializable(MoneySerializer::class) val scheduleDiscount: Money = Money.ZERO,
    @Serializable(MoneySerializer::class) val couponDiscount: Money = Money.ZERO,
    @Serializable(MoneySerializer::class) val totalDiscount: Money = Money.ZERO,
    @Serializable(MoneySerializer::class) val taxAmount: Money = Money.ZERO,
    @Serializable(MoneySerializer::class) val finalPrice: Money = Money.ZERO,
    @Serializable(MoneySerializer::class) val unitPrice: Money = Money.ZERO,
    val currencySymbol: String = "₹",
    val appliedRules: List<String> = emptyList()
)
