/*
 * Serializable update reply whose defaults let missing keys decode to empty strings or a null
 * location.
 */
package com.seldaro.core.feature.inventory.location.network

import com.seldaro.core.feature.inventory.location.model.StorageLocation
import kotlinx.serialization.Serializable

@Serializable
data class UpdateStorageLocationResponse(
    val status: String = "",
    val message: String = "",
    val payload: StorageLocation? = null
)
