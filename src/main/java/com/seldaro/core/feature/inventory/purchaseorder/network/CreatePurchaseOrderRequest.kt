/*
 * Request payload for creating a purchase order with its supplier and line items.
 */
package com.seldaro.core.feature.inventory.purchaseorder.network

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when keys are missing; currency falls back to INR.
 */
@Serializable
data class CreatePurchaseOrderRequest(
    val businessId: String = "",
    val storeId: String = "",
    val supplierId: String = "",
    val supplierName: String = "",
    val expectedDate: Long = 0L,
    val notes: String = "",
    val currencyCode: String = "INR",
    val items: List<CreatePurchaseOrderItemRequest> = emptyList(),
)
