/*
 * Serializable reply to a warehouse stock update; every field has a default, so
 * kotlinx.serialization decodes JSON lacking status, message or the optional WarehouseStock
 * payload.
 */
package com.seldaro.core.feature.inventory.warehouseStock.network

import com.seldaro.core.feature.inventory.warehouseStock.model.WarehouseStock
import kotlinx.serialization.Serializable

@Serializable
data class UpdateWarehouseStockResponse(
    val status: String = "",
    val message: String = "",
    val payload: WarehouseStock? = null
)
