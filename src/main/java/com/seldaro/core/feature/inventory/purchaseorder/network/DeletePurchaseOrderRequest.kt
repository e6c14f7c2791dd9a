/*
 * Serializable request body that names, by id, the purchase order to delete.
 */
package com.seldaro.core.feature.inventory.purchaseorder.network

import kotlinx.serialization.Serializable

@Serializable
data class DeletePurchaseOrderRequest(
    val id: String = "",
)
