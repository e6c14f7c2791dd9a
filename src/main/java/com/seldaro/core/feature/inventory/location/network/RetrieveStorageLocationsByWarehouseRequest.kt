/*
 * Paged query for one warehouse's storage locations, defaulting to page 0 with a limit of 50.
 */
package com.seldaro.core.feature.inventory.location.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveStorageLocationsByWarehouseRequest(
    val warehouseId: String = "",
    val page: Int = 0,
    val limit: Int = 50
)
