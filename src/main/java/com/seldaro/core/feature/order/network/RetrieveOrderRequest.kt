/*
 * Serializable request for one page of orders filtered by user, business, store and banner ids;
 * defaults ask for page 0, 50 orders.
 */
package com.seldaro.core.feature.order.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveOrderRequest(
    val userId: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val selectedBannerBusinessId: String = "",
    val page: Int = 0,
    val limit: Int = 50,
)
