/*
 * Serializable result of deleting a transfer order; fields missing from the input decode as empty
 * strings.
 */
package com.seldaro.core.feature.inventory.transferOrder.network

import kotlinx.serialization.Serializable

@Serializable
data class DeleteTransferOrderResponse(
    val status: String = "",
    val message: String = ""
)
