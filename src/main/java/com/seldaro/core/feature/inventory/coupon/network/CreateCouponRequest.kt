/*
 * Serializable body for a coupon-creation request; every field defaults to an empty string, so it
 * can be built or decoded with any field left out.
 */
package com.seldaro.core.feature.inventory.coupon.network

import kotlinx.serialization.Serializable

@Serializable
data class CreateCouponRequest(
    val name: String = "",
    val amount: String = "",
    val description: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val userId: String = "",
)
