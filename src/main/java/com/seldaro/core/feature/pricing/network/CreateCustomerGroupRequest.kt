/*
 * Request body for creating a customer group, serialized with kotlinx.serialization.
 */
package com.seldaro.core.feature.pricing.network

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts JSON that omits any of these keys.
 */
@Serializable
data class CreateCustomerGroupRequest(
    val businessId: String = "",
    val name: String = "",
    val description: String = "",
    val discountPercent: Double = 0.0,
    val priceBookId: String = "",
    val isDefault: Boolean = false,
)
