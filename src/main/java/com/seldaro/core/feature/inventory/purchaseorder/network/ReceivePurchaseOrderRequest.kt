package com.seldaro.core.feature.inventory.purchaseorder.network

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so an absent items field decodes as an empty list.
 */
@Serializable
data class ReceivePurchaseOrderRequest(
    /** Purchase order ID */
    val id: String = "",
    /** Tenant / business ID */
    val businessId: String = "",
    /** Per-item receive quantities */
    val items: List<ReceiveItemRequest> = emptyList()
)
