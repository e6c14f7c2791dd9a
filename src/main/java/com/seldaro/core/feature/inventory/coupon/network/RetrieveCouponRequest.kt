/*
 * Serializable pair of business and store IDs, each defaulting to an empty string when omitted.
 */
package com.seldaro.core.feature.inventory.coupon.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveCouponRequest(
    val businessId: String = "",
    val storeId: String = ""
)
