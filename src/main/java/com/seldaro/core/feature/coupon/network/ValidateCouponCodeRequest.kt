/*
 * Request body for checking a coupon code against a business, a customer, an order total and the
 * ordered products and categories.
 */
package com.seldaro.core.feature.coupon.network

import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

@Serializable
data class ValidateCouponCodeRequest(
    val code: String = "",
    val businessId: String = "",
    val customerId: String = "",
    @Serializable(with = MoneySerializer::class)
    val orderTotal: Money = Money.ZERO,
    val productIds: List<String> = emptyList(),
    val categoryIds: List<String> = emptyList(),
)
