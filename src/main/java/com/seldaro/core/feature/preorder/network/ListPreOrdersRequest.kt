/*
 * Optional pre-order list filters, null when unused, plus paging that defaults to page 0 with 50
 * items.
 */
package com.seldaro.core.feature.preorder.network

import kotlinx.serialization.Serializable

@Serializable
data class ListPreOrdersRequest(
    val businessId: String? = null,
    val storeId: String? = null,
    val customerId: String? = null,
    val productId: String? = null,
    val status: String? = null,
    val page: Int = 0,
    val limit: Int = 50
)
