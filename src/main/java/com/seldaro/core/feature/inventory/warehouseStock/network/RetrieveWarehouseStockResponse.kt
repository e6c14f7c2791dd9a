/*
 * Serializable reply to a single stock lookup, carrying status text, a message and the record.
 */
package com.seldaro.core.feature.inventory.warehouseStock.network

import com.seldaro.core.feature.inventory.warehouseStock.model.WarehouseStock
import kotlinx.serialization.Serializable

@Serializable
data class RetrieveWarehouseStockResponse(
    val status: String = "",
    val message: String = "",
    val payload: WarehouseStock? = null
)
