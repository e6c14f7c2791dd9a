/*
 * Serializable data for one purchase order item; fields missing from input decode to empty strings
 * or zero.
 */
package com.seldaro.core.feature.inventory.purchaseorder.network

import kotlinx.serialization.Serializable

@Serializable
data class CreatePurchaseOrderItemRequest(
    val inventoryId: String = "",
    val productName: String = "",
    val quantity: Int = 0,
    val unitPrice: Double = 0.0
)
