/*
 * Serializable request payload with a transfer order id and notes, both defaulting to empty
 * strings.
 */
package com.seldaro.core.feature.inventory.transferOrder.network

import kotlinx.serialization.Serializable

@Serializable
data class UpdateTransferOrderRequest(
    val id: String = "",
    val notes: String = ""
)
