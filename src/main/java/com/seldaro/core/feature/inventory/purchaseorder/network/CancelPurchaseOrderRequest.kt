/*
 * Serializable cancellation payload; each field defaults to an empty string when absent.
 */
package com.seldaro.core.feature.inventory.purchaseorder.network

import kotlinx.serialization.Serializable

@Serializable
data class CancelPurchaseOrderRequest(
    val id: String = "",
    val businessId: String = "",
    val reason: String = ""
)
