/*
 * Serializable request body that names, by id, the warehouse stock entry to delete.
 */
package com.seldaro.core.feature.inventory.warehouseStock.network

import kotlinx.serialization.Serializable

@Serializable
data class DeleteWarehouseStockRequest(
    val id: String = ""
)
