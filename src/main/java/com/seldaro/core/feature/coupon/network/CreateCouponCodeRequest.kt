/*
 * Serializable request body wrapping one CouponCode, default-constructed unless supplied.
 */
package com.seldaro.core.feature.coupon.network

import com.seldaro.core.feature.coupon.model.CouponCode
import kotlinx.serialization.Serializable

@Serializable
data class CreateCouponCodeRequest(
    val coupon: CouponCode = CouponCode()
)
