/*
 * Decoded reply to a coupon update: status and message text plus the coupon, with a missing key
 * decoding to its default.
 */
package com.seldaro.core.feature.inventory.coupon.network

import com.seldaro.core.feature.inventory.coupon.model.Coupon
import kotlinx.serialization.Serializable

@Serializable
data class UpdateCouponResponse(
    val status: String = "",
    val message: String = "",
    val payload: Coupon? = null
)
