package com.seldaro.core.feature.inventory.restock.network

import kotlinx.serialization.Serializable

/**
 * Request body for creating a new restock alert.
 *
 * All fields have defaults; status and priority are sent as uppercase strings.
 */
@Serializable
data class CreateRestockAlertRequest(
    val productId: String = "",
    val inventoryId: String = "",
    val productName: String = "",
    val currentQuantity: Long = 0,
    val reorderPoint: Long = 0,
    val suggestedQuantity: Long = 0,
    val status: String = "PENDING",
    val priority: String = "MEDIUM",
    val supplierId: String = "",
    val estimatedLeadDays: Int = 0,
    val daysOfStockRemaining: Double = 0.0,
    val businessId: String = "",
    val storeId: String = "",
    val userId: String = ""
)
