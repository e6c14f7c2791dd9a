/*
 * Serializable single-coupon lookup whose id, code and business fields are all optional,
 * defaulting to null.
 */
package com.seldaro.core.feature.coupon.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveCouponCodeRequest(
    val couponId: String? = null,
    val code: String? = null,
    val businessId: String? = null
)
