/*
 * Holds the fields sent to create a storage location, serialized with kotlinx.serialization; every
 * field has a default, so callers can set only some of them.
 */
package com.seldaro.core.feature.inventory.location.network

import kotlinx.serialization.Serializable

/**
 * When decoding, missing keys take these defaults, so an absent type becomes STORAGE and an absent
 * isActive becomes true.
 */
@Serializable
data class CreateStorageLocationRequest(
    val warehouseId: String = "",
    val businessId: String = "",
    val zone: String = "",
    val aisle: String = "",
    val rack: String = "",
    val shelf: String = "",
    val bin: String = "",
    val fullPath: String = "",
    val type: String = "STORAGE",
    val capacity: Int = 0,
    val isActive: Boolean = true,
    val temperature: String = "",
)
