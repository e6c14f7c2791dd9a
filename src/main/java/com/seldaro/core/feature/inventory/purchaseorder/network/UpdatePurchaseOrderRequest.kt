package com.seldaro.core.feature.inventory.purchaseorder.network

import kotlinx.serialization.Serializable

/**
 * Request model for updating a purchase order
 */
@Serializable
data class UpdatePurchaseOrderRequest(
    val id: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val status: String = "",
    val expectedDate: Long? = null,
    val notes: String = ""
)
