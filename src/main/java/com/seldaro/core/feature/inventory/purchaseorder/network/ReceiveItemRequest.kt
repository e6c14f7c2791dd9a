/*
 * Carries one purchase order item's received quantity, nested in ReceivePurchaseOrderRequest
 * items.
 */
package com.seldaro.core.feature.inventory.purchaseorder.network

import kotlinx.serialization.Serializable

@Serializable
data class ReceiveItemRequest(
    val purchaseOrderItemId: String = "",
    val quantityReceived: Int = 0
)
