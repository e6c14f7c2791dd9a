/*
 * Describes one restock alert for an inventory item as a serializable data class holding stock
 * counts, thresholds, a suggested quantity and string-coded priority and status.
 */
package com.seldaro.core.feature.inventory.restock.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding treats each one as optional, and missing fields become
 * zero, MEDIUM or PENDING.
 */
@Serializable
data class RestockAlert(
    val businessId: String = "",
    val storeId: String = "",
    val inventoryId: String = "",
    val productName: String = "",
    val currentQuantity: Long = 0L,
    val minQuantity: Long = 0L,
    val maxQuantity: Long = 0L,
    val suggestedQuantity: Long = 0L,
    val priority: String = "MEDIUM",
    val alertStatus: String = "PENDING",
    val productId: String = "",
    val reorderPoint: Long = 0L,
    val status: String = "PENDING",
    val supplierId: String = "",
    val estimatedLeadDays: Int = 0,
    val daysOfStockRemaining: Double = 0.0
) : BaseDataClass()
