/*
 * Serializable reply holding a status, a message and a list of PurchaseOrder entries.
 */
package com.seldaro.core.feature.inventory.purchaseorder.network

import com.seldaro.core.feature.inventory.purchaseorder.model.PurchaseOrder
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so keys absent from the input decode as empty values.
 */
@Serializable
data class RetrievePurchaseOrderResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<PurchaseOrder> = emptyList()
)
