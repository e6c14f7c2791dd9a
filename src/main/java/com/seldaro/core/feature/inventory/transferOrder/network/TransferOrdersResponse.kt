/*
 * Serializable reply carrying one page of TransferOrder records with paging fields; absent keys
 * fall back to defaults, such as an empty list, page 0 and limit 50.
 */
package com.seldaro.core.feature.inventory.transferOrder.network

import com.seldaro.core.feature.inventory.transferOrder.model.TransferOrder
import kotlinx.serialization.Serializable

@Serializable
data class TransferOrdersResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<TransferOrder> = emptyList(),
    val page: Int = 0,
    val limit: Int = 50,
    val total: Long = 0,
    val hasMore: Boolean = false,
)
