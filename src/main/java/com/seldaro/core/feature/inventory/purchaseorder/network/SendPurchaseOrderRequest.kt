/*
 * Serializable request body that names one order id together with its business id.
 */
package com.seldaro.core.feature.inventory.purchaseorder.network

import kotlinx.serialization.Serializable

@Serializable
data class SendPurchaseOrderRequest(
    val id: String = "",
    val businessId: String = ""
)
