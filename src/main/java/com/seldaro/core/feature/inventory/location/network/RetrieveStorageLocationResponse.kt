/*
 * Reply carrying a status, a message and an optional StorageLocation; the defaults let missing
 * JSON keys decode as empty strings or null.
 */
package com.seldaro.core.feature.inventory.location.network

import com.seldaro.core.feature.inventory.location.model.StorageLocation
import kotlinx.serialization.Serializable

@Serializable
data class RetrieveStorageLocationResponse(
    val status: String = "",
    val message: String = "",
    val payload: StorageLocation? = null
)
