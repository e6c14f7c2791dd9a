/*
 * Serializable request body for creating a bin assignment; every property has a default, so any
 * field may be omitted.
 */
package com.seldaro.core.feature.inventory.location.network

import kotlinx.serialization.Serializable

@Serializable
data class CreateBinAssignmentRequest(
    val locationId: String = "",
    val productId: String = "",
    val inventoryId: String = "",
    val quantity: Long = 0,
    val isPrimary: Int = 0
)
