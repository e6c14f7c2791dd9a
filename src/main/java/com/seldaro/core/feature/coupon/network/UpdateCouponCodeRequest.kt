/*
 * Request body carrying a coupon id and its replacement CouponCode; the defaults let a body with
 * missing fields still deserialize.
 */
package com.seldaro.core.feature.coupon.network

import com.seldaro.core.feature.coupon.model.CouponCode
import kotlinx.serialization.Serializable

@Serializable
data class UpdateCouponCodeRequest(
    val couponId: String = "",
    val coupon: CouponCode = CouponCode(),
)
