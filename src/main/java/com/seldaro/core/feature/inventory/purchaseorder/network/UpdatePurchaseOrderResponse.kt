package com.seldaro.core.feature.inventory.purchaseorder.network

import com.seldaro.core.feature.inventory.purchaseorder.model.PurchaseOrder
import kotlinx.serialization.Serializable

/**
 * Response for updating a purchase order.
 */
@Serializable
data class UpdatePurchaseOrderResponse(

    val status: String = "",
    val message: String = "",
    val payload: PurchaseOrder? = null

)
