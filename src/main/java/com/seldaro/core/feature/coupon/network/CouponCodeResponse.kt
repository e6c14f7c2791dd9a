/*
 * Decoded reply with status, message and one nullable coupon; each field takes its default when
 * its key is absent.
 */
package com.seldaro.core.feature.coupon.network

import com.seldaro.core.feature.coupon.model.CouponCode
import kotlinx.serialization.Serializable

@Serializable
data class CouponCodeResponse(
    val status: String = "",
    val message: String = "",
    val payload: CouponCode? = null
)
