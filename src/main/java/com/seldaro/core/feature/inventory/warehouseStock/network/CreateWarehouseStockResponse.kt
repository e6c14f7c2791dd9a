/*
 * Serializable create result with a status, a message and the created WarehouseStock, if any.
 */
package com.seldaro.core.feature.inventory.warehouseStock.network

import com.seldaro.core.feature.inventory.warehouseStock.model.WarehouseStock
import kotlinx.serialization.Serializable

/**
 * Each field has a default, so decoding accepts JSON that omits it.
 */
@Serializable
data class CreateWarehouseStockResponse(
    val status: String = "",
    val message: String = "",
    val payload: WarehouseStock? = null
)
