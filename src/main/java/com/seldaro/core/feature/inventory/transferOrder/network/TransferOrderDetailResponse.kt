package com.seldaro.core.feature.inventory.transferOrder.network

import kotlinx.serialization.Serializable

/**
 * Response wrapper for a single transfer order. [payload] is null when the
 * response carries none.
 */
@Serializable
data class TransferOrderDetailResponse(
    val status: String = "",
    val message: String = "",
    val payload: TransferOrderDetail? = null,
)
