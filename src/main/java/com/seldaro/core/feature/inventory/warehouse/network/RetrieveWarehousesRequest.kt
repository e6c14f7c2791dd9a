/*
 * Serializable request body carrying a businessId, which defaults to an empty string.
 */
package com.seldaro.core.feature.inventory.warehouse.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveWarehousesRequest(
    val businessId: String = ""
)
