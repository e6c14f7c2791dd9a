/*
 * Reply to a coupon-creation call; status and message default to empty strings, and payload stays
 * null when no Coupon is sent.
 */
package com.seldaro.core.feature.inventory.coupon.network

import com.seldaro.core.feature.inventory.coupon.model.Coupon
import kotlinx.serialization.Serializable

@Serializable
data class CreateCouponResponse(
    val status: String = "",
    val message: String = "",
    val payload: Coupon? = null
)
