/*
 * Serializable paged request carrying business, store and last sync date; defaults to page 0,
 * limit 50.
 */
package com.seldaro.core.feature.product.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveProductRequest(
    val businessId: String = "",
    val storeId : String = "",
    val lastSyncDate : String = "",
    val page: Int = 0,
    val limit: Int = 50
)
