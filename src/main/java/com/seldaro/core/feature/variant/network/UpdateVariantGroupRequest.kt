/*
 * Serializable variant group update body; absent fields decode to empty strings and list, and
 * position to null.
 */
package com.seldaro.core.feature.variant.network

import kotlinx.serialization.Serializable

@Serializable
data class UpdateVariantGroupRequest(
    val id: String = "",
    val productId: String = "",
    val businessId: String = "",
    val name: String = "",
    val values: List<String> = emptyList(),
    val position: Int? = null
)
