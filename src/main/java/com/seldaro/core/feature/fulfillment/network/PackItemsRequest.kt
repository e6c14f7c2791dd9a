/*
 * Serializable packing request; every field has a default, so kotlinx.serialization can decode
 * payloads missing any key, and packageCount falls back to 1.
 */
package com.seldaro.core.feature.fulfillment.network

import kotlinx.serialization.Serializable

@Serializable
data class PackItemsRequest(
    val id: String = "",
    val items: List<PackedItem> = emptyList(),
    val weightKg: Double = 0.0,
    val packageCount: Int = 1,
)
