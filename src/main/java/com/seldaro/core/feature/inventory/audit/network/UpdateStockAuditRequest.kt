/*
 * Serializable request body holding a stock audit's id, business, store, status and notes, each
 * defaulting to an empty string.
 */
package com.seldaro.core.feature.inventory.audit.network

import kotlinx.serialization.Serializable

@Serializable
data class UpdateStockAuditRequest (
    val id: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val status :String ="",
    val notes:String =""
)
