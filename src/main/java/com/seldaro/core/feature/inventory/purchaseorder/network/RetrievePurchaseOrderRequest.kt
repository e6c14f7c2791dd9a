/*
 * Serializable request that identifies a purchase order by its business, store and id values.
 */
package com.seldaro.core.feature.inventory.purchaseorder.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrievePurchaseOrderRequest(
    val businessId: String = "",
    val storeId: String = "",
    val id: String = ""
)
