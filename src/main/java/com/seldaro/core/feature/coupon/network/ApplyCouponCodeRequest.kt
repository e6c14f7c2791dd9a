/*
 * Request body for applying a coupon code to a customer's order for a business.
 */
package com.seldaro.core.feature.coupon.network

import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * When decoding, fields missing from the JSON take their defaults: empty strings, or Money.ZERO
 * for orderTotal.
 */
@Serializable
data class ApplyCouponCodeRequest(
    val code: String = "",
    val businessId: String = "",
    val customerId: String = "",
    val orderId: String = "",
    @Serializable(with = MoneySerializer::class)
    val orderTotal: Money = Money.ZERO,
)
