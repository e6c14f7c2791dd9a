package com.seldaro.core.feature.inventory.location.network

import kotlinx.serialization.Serializable

/**
 * Request to update a storage location.
 */
@Serializable
data class UpdateStorageLocationRequest(
    val id: String = "",
    val zone: String = "",
    val aisle: String = "",
    val rack: String = "",
    val shelf: String = "",
    val bin: String = "",
    val fullPath: String = "",
    val type: String = "",
    val capacity: Int? = null,
    val currentOccupancy: Int? = null,
    val isActive: Boolean? = null,
    val temperature: String = ""
)
