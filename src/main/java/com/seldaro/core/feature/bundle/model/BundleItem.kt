/*
 * Describes one serializable bundle line with product, quantity, unit price, discount percent and
 * final price, encoding both Money fields through MoneySerializer.
 */
package com.seldaro.core.feature.bundle.model

import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so kotlinx deserialization fills absent keys; finalPrice is stored as
 * given rather than derived from the other fields.
 */
@Serializable
data class BundleItem(
    val productId: String = "",
    val productName: String = "",
    val quantity: Int = 1,
    @Serializable(with = MoneySerializer::class)
    val unitPrice: Money = Money.ZERO,
    val discountPercent: Double = 0.0,
    @Serializable(with = MoneySerializer::class)
    val finalPrice: Money = Money.ZERO
)
