/*
 * Request body that asks how a customer has used a coupon within a business.
 */
package com.seldaro.core.feature.coupon.network

import kotlinx.serialization.Serializable

@Serializable
data class CheckCouponUsageRequest(
    val couponId: String = "",
    val customerId: String = "",
    val businessId: String = "",
)
