/*
 * Holds one product's stock record for one warehouse, with its quantity, reserved and available
 * counts, and minimum and maximum stock levels.
 */
package com.seldaro.core.feature.inventory.warehouseStock.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input that omits any field; availableQty is
 * stored as given, not computed here from quantity and reservedQty.
 */
@Serializable
data class WarehouseStock(
    val warehouseId: String       = "",
    val productId: String         = "",
    val inventoryId: String       = "",
    val businessId: String        = "",
    val quantity: Long            = 0L,
    val reservedQty: Long         = 0L,
    val availableQty: Long        = 0L,
    val minStockLevel: Long       = 0L,
    val maxStockLevel: Long       = 0L,
    val notes: String             = ""
): BaseDataClass()
