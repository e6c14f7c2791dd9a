/*
 * Serializable paging request keyed by businessId; if omitted, the defaults are page 0 and limit
 * 50.
 */
package com.seldaro.core.feature.inventory.transferOrder.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveTransferOrdersRequest(
    val businessId: String = "",
    val page: Int = 0,
    val limit: Int = 50
)
