/*
 * Serializable listing query: a business id, plus active, discount-type and paging filters that
 * default to null.
 */
package com.seldaro.core.feature.coupon.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveAllCouponCodesRequest(
    val businessId: String = "",
    val isActive: Boolean? = null,
    val discountType: String? = null,
    val page: Int? = null,
    val limit: Int? = null
)
