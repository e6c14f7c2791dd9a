/*
 * Serializable request body for a warehouse stock update; the four Long limits default to null,
 * while id and notes default to empty strings.
 */
package com.seldaro.core.feature.inventory.warehouseStock.network

import kotlinx.serialization.Serializable

@Serializable
data class UpdateWarehouseStockRequest(
    val id: String = "",
    val quantity: Long? = null,
    val reservedQty: Long? = null,
    val minStockLevel: Long? = null,
    val maxStockLevel: Long? = null,
    val notes: String = ""
)
