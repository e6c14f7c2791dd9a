/*
 * Serializable receive request that pairs an order id with ReceiveTransferItemRequest entries;
 * both default to empty.
 */
package com.seldaro.core.feature.inventory.transferOrder.network

import kotlinx.serialization.Serializable

@Serializable
data class ReceiveTransferOrderRequest(
    val id: String = "",
    val items: List<ReceiveTransferItemRequest> = emptyList()
)
