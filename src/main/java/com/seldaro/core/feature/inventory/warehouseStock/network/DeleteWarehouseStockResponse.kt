/*
 * Serializable delete result that carries only a status and a message, with no payload.
 */
package com.seldaro.core.feature.inventory.warehouseStock.network

import kotlinx.serialization.Serializable

@Serializable
data class DeleteWarehouseStockResponse(
    val status: String = "",
    val message: String = ""
)
