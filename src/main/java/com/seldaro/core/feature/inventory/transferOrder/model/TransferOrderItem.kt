/*
 * Records one item's requested and received quantities within a transfer order, serializable with
 * kotlinx.serialization.
 */
package com.seldaro.core.feature.inventory.transferOrder.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * isFullyReceived is stored as its own field and is not computed from quantity and
 * quantityReceived.
 */
@Serializable
data class TransferOrderItem(
    val transferOrderId: String = "",
    val inventoryId: String = "",
    val productName: String = "",
    val quantity: Int = 0,
    val quantityReceived: Int = 0,
    val isFullyReceived: Boolean = false
) : BaseDataClass()
