/*
 * Serializable body for creating a size; every field defaults to an empty string, so callers may
 * leave any out.
 */
package com.seldaro.core.feature.inventory.size.network

import kotlinx.serialization.Serializable

@Serializable
data class CreateSizeRequest(
    val name: String = "",
    val value: String = "",
    val description: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val userId: String = ""
)
