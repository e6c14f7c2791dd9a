/*
 * Serializable reply to a deletion, holding only status and message text.
 */
package com.seldaro.core.feature.inventory.purchaseorder.network

import kotlinx.serialization.Serializable

@Serializable
data class DeletePurchaseOrderResponse(
    val status: String = "",
    val message: String = "",
)
