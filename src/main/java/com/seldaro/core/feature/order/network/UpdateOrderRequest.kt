package com.seldaro.core.feature.order.network

import com.seldaro.core.feature.order.reason.OrderReason
import com.seldaro.core.feature.order.status.OrderStatus
import kotlinx.serialization.Serializable

/**
 * Represents the request body for updating an existing order.
 *
 * Fields are optional; only include those you want to update.
 */
@Serializable
data class UpdateOrderRequest(
    val id: String = "",
    val userId: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val selectedBannerBusinessId: String = "",
    val addressId: String = "",
    val pricingId: String = "",
    val deviceId: String = "",
    val status: OrderStatus? = null,
    val reason: OrderReason? = null,
    val reasonDescription: String? = ""
)
