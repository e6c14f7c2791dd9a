package com.seldaro.core.feature.inventory.inventory.network

import com.seldaro.core.feature.inventory.inventory.model.Inventory
import kotlinx.serialization.Serializable

/**
 * Server response for the inventory update endpoint – `{status, message, payload}` –
 * where the payload carries the server-side `Inventory` row.
 */
@Serializable
data class UpdateInventoryResponse(
    val status: String = "",
    val message: String = "",
    val payload: Inventory? = null,
)
