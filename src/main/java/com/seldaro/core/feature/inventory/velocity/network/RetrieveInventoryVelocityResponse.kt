/*
 * Serializable response pairing a status and message with InventoryVelocity records.
 */
package com.seldaro.core.feature.inventory.velocity.network

import com.seldaro.core.feature.inventory.velocity.model.InventoryVelocity
import kotlinx.serialization.Serializable

@Serializable
internal data class RetrieveInventoryVelocityResponse(
    val status: String = "",
    val message : String = "",
    val payload : List<InventoryVelocity> = emptyList()
)
