/*
 * Serializable response holding status and message strings plus an Inventory list, each defaulting
 * to empty when absent.
 */
package com.seldaro.core.feature.inventory.inventory.network

import com.seldaro.core.feature.inventory.inventory.model.Inventory
import kotlinx.serialization.Serializable

@Serializable
data class RetrieveInventoryResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<Inventory> = emptyList()
)
