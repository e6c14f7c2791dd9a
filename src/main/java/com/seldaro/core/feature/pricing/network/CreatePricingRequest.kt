/*
 * Bundles a product id, a price, a currency and an effective date into one kotlinx-serializable
 * value.
 */
package com.seldaro.core.feature.pricing.network

import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding still succeeds when keys are absent.
 */
@Serializable
data class CreatePricingRequest(
    val productId: String = "",
    @Serializable(with = MoneySerializer::class) val price: Money = Money.ZERO,
    val currency: String = "",
    val effectiveDate: String = ""
)
