/*
 * Serializable request body naming one warehouse stock record by its id.
 */
package com.seldaro.core.feature.inventory.warehouseStock.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveWarehouseStockRequest(
    val id: String = ""
)
