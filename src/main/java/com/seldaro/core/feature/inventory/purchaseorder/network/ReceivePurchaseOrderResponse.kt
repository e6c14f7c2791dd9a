/*
 * Serializable response holding a status, a message and an optional PurchaseOrder; keys absent
 * from decoded input take the declared defaults.
 */
package com.seldaro.core.feature.inventory.purchaseorder.network

import com.seldaro.core.feature.inventory.purchaseorder.model.PurchaseOrder
import kotlinx.serialization.Serializable

@Serializable
data class ReceivePurchaseOrderResponse(
    val status: String = "",
    val message: String = "",
    val payload: PurchaseOrder? = null
)
