/*
 * Serializable request body naming, by id, the bin assignment to delete.
 */
package com.seldaro.core.feature.inventory.location.network

import kotlinx.serialization.Serializable

@Serializable
data class DeleteBinAssignmentRequest(
    val id: String = "",
)
