/*
 * Decoded reply with status, message and a nullable list of coupon codes; defaults let absent JSON
 * keys decode.
 */
package com.seldaro.core.feature.coupon.network

import com.seldaro.core.feature.coupon.model.CouponCode
import kotlinx.serialization.Serializable

@Serializable
data class CouponCodeListResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<CouponCode>? = null
)
