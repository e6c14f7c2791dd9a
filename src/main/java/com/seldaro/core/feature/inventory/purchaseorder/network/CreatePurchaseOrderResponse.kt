/*
 * Serializable reply to creating a purchase order, where the defaults let missing fields decode
 * and leave payload null.
 */
package com.seldaro.core.feature.inventory.purchaseorder.network

import com.seldaro.core.feature.inventory.purchaseorder.model.PurchaseOrder
import kotlinx.serialization.Serializable

@Serializable
data class CreatePurchaseOrderResponse(
    val status: String = "",
    val message: String = "",
    val payload: PurchaseOrder? = null,
)
