package com.seldaro.core.feature.inventory.network

import kotlinx.serialization.Serializable

/** Response for deleting a coupon */
@Serializable
data class DeleteCouponResponse(
    val status: String = "",
    val message: String = ""
)
