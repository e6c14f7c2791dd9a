/*
 * Serializable request naming a warehouse and zone; both fields default to empty strings.
 */
package com.seldaro.core.feature.inventory.location.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveStorageLocationsByZoneRequest(
    val warehouseId: String = "",
    val zone: String = ""
)
