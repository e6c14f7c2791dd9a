/*
 * Serializable payload naming the business and store for an audit retrieval request.
 */
package com.seldaro.core.feature.inventory.audit.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveStockAuditRequest(
    val businessId: String = "",
    val storeId: String = ""
)
