/*
 * Serializable body for creating a variant group under a product and business, carrying its name,
 * option values and position.
 */
package com.seldaro.core.feature.variant.network

import kotlinx.serialization.Serializable

@Serializable
data class CreateVariantGroupRequest(
    val productId: String = "",
    val businessId: String = "",
    val name: String = "",
    val values: List<String> = emptyList(),
    val position: Int = 0
)
