/*
 * Serializable request body holding one id field, which is an empty string when not supplied.
 */
package com.seldaro.core.feature.inventory.transferOrder.network

import kotlinx.serialization.Serializable

@Serializable
data class ShipTransferOrderRequest(
    val id: String = ""
)
