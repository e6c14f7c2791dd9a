/*
 * Serializable request body identifying a coupon and its business by string IDs.
 */
package com.seldaro.core.feature.coupon.network

import kotlinx.serialization.Serializable

@Serializable
data class DeleteCouponCodeRequest(
    val couponId: String = "",
    val businessId: String = ""
)
