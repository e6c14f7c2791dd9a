/*
 * Holds the fields for updating a restock alert as a kotlinx-serializable payload, with a default
 * on every field.
 */
package com.seldaro.core.feature.inventory.restock.network

import kotlinx.serialization.Serializable

/**
 * When decoding, keys that are absent take these defaults, so unset quantity and lead-time fields
 * stay null.
 */
@Serializable
data class UpdateRestockAlertRequest(
    val id: String = "",
    val productId: String = "",
    val inventoryId: String = "",
    val productName: String = "",
    val currentQuantity: Long? = null,
    val reorderPoint: Long? = null,
    val suggestedQuantity: Long? = null,
    val status: String = "PENDING",
    val priority: String = "MEDIUM",
    val supplierId: String = "",
    val estimatedLeadDays: Int? = null,
    val daysOfStockRemaining: Double? = null,
    val businessId: String = "",
    val storeId: String = "",
    val userId: String = ""
)
