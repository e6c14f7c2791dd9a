/*
 * Serializable request naming a bin assignment by id, with optional quantity and primary flag.
 */
package com.seldaro.core.feature.inventory.location.network

import kotlinx.serialization.Serializable

@Serializable
data class UpdateBinAssignmentRequest(
    val id: String = "",
    val quantity: Long? = null,
    val isPrimary: Int? = null,
)
