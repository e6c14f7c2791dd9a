/*
 * Serializable cancellation reply with status and message text plus an optional PurchaseOrder
 * payload, null when absent.
 */
package com.seldaro.core.feature.inventory.purchaseorder.network

import com.seldaro.core.feature.inventory.purchaseorder.model.PurchaseOrder
import kotlinx.serialization.Serializable

@Serializable
data class CancelPurchaseOrderResponse(
    val status: String = "",
    val message: String = "",
    val payload: PurchaseOrder? = null
)
