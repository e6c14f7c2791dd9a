/*
 * Serializable coupon-update body that carries the coupon's fields and its business, store and
 * user ids as strings.
 */
package com.seldaro.core.feature.inventory.coupon.network

import kotlinx.serialization.Serializable

/**
 * Every field defaults to an empty string, so callers can set only some fields;
 * kotlinx.serialization skips fields left at their defaults when encoding unless encodeDefaults is
 * enabled.
 */
@Serializable
data class UpdateCouponRequest(
    val name: String = "",
    val id: String = "",
    val amount: String = "",
    val description: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val userId: String = ""
)
