/*
 * Serializable reply wrapping one TransferOrder; every field has a default, so absent keys still
 * decode, leaving payload null when no order is sent.
 */
package com.seldaro.core.feature.inventory.transferOrder.network

import com.seldaro.core.feature.inventory.transferOrder.model.TransferOrder
import kotlinx.serialization.Serializable

@Serializable
data class TransferOrderResponse(
    val status: String = "",
    val message: String = "",
    val payload: TransferOrder? = null,
)
