/*
 * Serializable request body carrying the id of the storage location to delete.
 */
package com.seldaro.core.feature.inventory.location.network

import kotlinx.serialization.Serializable

@Serializable
data class DeleteStorageLocationRequest(
    val id: String = "",
)
