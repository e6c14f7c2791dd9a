/*
 * Serializable customer group update payload; only id is non-null, and the other fields default to
 * null.
 */
package com.seldaro.core.feature.pricing.network

import kotlinx.serialization.Serializable

/**
 * Defaults make every property optional when decoding.
 */
@Serializable
data class UpdateCustomerGroupRequest(
    val id: String = "",
    val name: String? = null,
    val description: String? = null,
    val discountPercent: Double? = null,
    val priceBookId: String? = null,
    val isDefault: Boolean? = null,
    val isActive: Boolean? = null,
)
