/*
 * Serializable request to move listed items from one warehouse to another; each field has an empty
 * default, so a missing value decodes as empty.
 */
package com.seldaro.core.feature.inventory.transferOrder.network

import kotlinx.serialization.Serializable

@Serializable
internal data class CreateTransferOrderRequest(
    val businessId: String = "",
    val fromWarehouseId: String = "",
    val toWarehouseId: String = "",
    val notes: String = "",
    val items: List<CreateTransferOrderItemRequest> = emptyList(),
)
