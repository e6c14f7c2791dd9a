/*
 * Serializable request carrying the one id to delete, which defaults to empty text.
 */
package com.seldaro.core.feature.inventory.transferOrder.network

import kotlinx.serialization.Serializable

@Serializable
internal data class DeleteTransferOrderRequest(
    val id: String = "",
)
