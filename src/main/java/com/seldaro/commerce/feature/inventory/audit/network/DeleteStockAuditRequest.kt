/*
 * Serializable JSON body that names the stock audit to delete and its business.
 */
package com.seldaro.commerce.feature.inventory.audit.network

import kotlinx.serialization.Serializable

@Serializable
internal data class DeleteStockAuditRequest(
    val id: String,
    val businessId: String,
)
