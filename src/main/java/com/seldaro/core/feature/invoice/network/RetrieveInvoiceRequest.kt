/*
 * Serializable paged invoice request that requires businessId and lastSyncDate; storeId defaults
 * to empty, page to 0 and limit to 50.
 */
package com.seldaro.core.feature.invoice.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveInvoiceRequest(
    val businessId: String,
    val storeId: String = "",
    val lastSyncDate: String,
    val page: Int = 0,
    val limit: Int = 50
)
