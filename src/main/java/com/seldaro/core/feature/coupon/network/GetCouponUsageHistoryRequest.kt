package com.seldaro.core.feature.coupon.network

import kotlinx.serialization.Serializable

/**
 * Get Coupon Usage History request.
 */
@Serializable
data class GetCouponUsageHistoryRequest(
    val couponId: String? = null,
    val businessId: String = "",
    val customerId: String? = null,
    val page: Int? = null,
    val limit: Int? = null
)
