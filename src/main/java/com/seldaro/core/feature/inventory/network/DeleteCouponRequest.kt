package com.seldaro.core.feature.inventory.network

import kotlinx.serialization.Serializable

/** Request for deleting a coupon */
@Serializable
data class DeleteCouponRequest(
    val id: String = ""
)
