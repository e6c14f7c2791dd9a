/*
 * Holds a coupon-code validation reply; every field has a default, so absent JSON keys still
 * decode.
 */
package com.seldaro.core.feature.coupon.network

import com.seldaro.core.feature.coupon.model.CouponCode
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * Discount amount decodes through MoneySerializer, falling back to Money.ZERO.
 */
@Serializable
data class CouponCodeValidationResponse(
  val status: String = "",
  val message: String = "",
  val valid: Boolean = false,
  val payload: CouponCode? = null,
  @Serializable(with = MoneySerializer::class) val discountAmount: Money = Money.ZERO,
  val errors: List<String> = emptyList(),
)
