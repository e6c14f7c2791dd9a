package com.seldaro.core.feature.inventory.transferOrder.network

import com.seldaro.core.feature.inventory.transferOrder.model.TransferOrder
import com.seldaro.core.feature.inventory.transferOrder.model.TransferOrderItem
import kotlinx.serialization.Serializable

/**
 * One transfer with its items.
 */
@Serializable
data class TransferOrderDetail(
    val order: TransferOrder,
    val items: List<TransferOrderItem> = emptyList(),
)
