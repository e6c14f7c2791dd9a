/*
 * Serializable request body with a single id field that defaults to an empty string.
 */
package com.seldaro.core.feature.inventory.transferOrder.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveTransferOrderRequest(
    val id: String = ""
)
