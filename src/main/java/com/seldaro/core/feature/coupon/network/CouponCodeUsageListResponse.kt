/*
 * Serializable coupon usage list with status and message; missing text fields decode as empty
 * strings, and a missing payload as null.
 */
package com.seldaro.core.feature.coupon.network

import com.seldaro.core.feature.coupon.model.CouponUsage
import kotlinx.serialization.Serializable

@Serializable
data class CouponCodeUsageListResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<CouponUsage>? = null
)
