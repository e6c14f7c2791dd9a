/*
 * Serializable receipt for one transfer item; omitted fields default to an empty id and zero
 * quantity.
 */
package com.seldaro.core.feature.inventory.transferOrder.network

import kotlinx.serialization.Serializable

@Serializable
data class ReceiveTransferItemRequest(
    val transferOrderItemId: String = "",
    val quantityReceived: Int = 0
)
