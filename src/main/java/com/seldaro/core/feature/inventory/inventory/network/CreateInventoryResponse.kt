/*
 * Serializable reply holding status and message text plus an optional inventory payload.
 */
package com.seldaro.core.feature.inventory.inventory.network

import com.seldaro.core.feature.inventory.inventory.model.Inventory
import kotlinx.serialization.Serializable

/**
 * Defaults let replies that lack any key still decode.
 */
@Serializable
data class CreateInventoryResponse(
    val status: String = "",
    val message: String = "",
    val payload: Inventory? = null,
)
