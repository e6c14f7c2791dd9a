/*
 * Serializable payload for one transfer-order line, giving its inventory id, product name and
 * quantity.
 */
package com.seldaro.core.feature.inventory.transferOrder.network

import kotlinx.serialization.Serializable

@Serializable
data class CreateTransferOrderItemRequest(
    val inventoryId: String = "",
    val productName: String = "",
    val quantity: Int = 0
)
