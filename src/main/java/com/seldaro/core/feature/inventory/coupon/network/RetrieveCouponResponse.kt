/*
 * Serializable envelope of status, message and a Coupon list, where any absent field decodes as
 * empty.
 */
package com.seldaro.core.feature.inventory.coupon.network

import com.seldaro.core.feature.inventory.coupon.model.Coupon
import kotlinx.serialization.Serializable

@Serializable
data class RetrieveCouponResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<Coupon> = emptyList()
)
