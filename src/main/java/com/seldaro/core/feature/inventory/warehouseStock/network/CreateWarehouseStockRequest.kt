/*
 * Request body that carries one warehouse stock record's ids, quantities, stock limits and notes,
 * serialized with kotlinx.serialization.
 */
package com.seldaro.core.feature.inventory.warehouseStock.network

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding tolerates missing keys.
 */
@Serializable
data class CreateWarehouseStockRequest(
    val warehouseId      : String  = "",
    val productId        : String  = "",
    val inventoryId      : String  = "",
    val businessId       : String  = "",
    val quantity         : Long    = 0L,
    val reservedQty      : Long    = 0L,
    val minStockLevel    : Long    = 0L,
    val maxStockLevel    : Long    = 0L,
    val notes            : String  = ""
)
