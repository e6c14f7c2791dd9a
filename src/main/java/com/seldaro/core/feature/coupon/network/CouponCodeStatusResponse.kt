/*
 * Serializable coupon code status and message; either field missing from the input decodes as an
 * empty string.
 */
package com.seldaro.core.feature.coupon.network

import kotlinx.serialization.Serializable

@Serializable
data class CouponCodeStatusResponse(
    val status: String = "",
    val message: String = "",
)
