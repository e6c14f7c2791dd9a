/*
 * Serializable payload naming a transfer order to cancel, with a reason for cancelling it.
 */
package com.seldaro.core.feature.inventory.transferOrder.network

import kotlinx.serialization.Serializable

@Serializable
data class CancelTransferOrderRequest(
    val id: String = "",
    val reason: String = ""
)
