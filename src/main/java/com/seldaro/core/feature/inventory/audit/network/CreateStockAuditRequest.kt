/*
 * Serializable payload for creating a stock audit; every field defaults to an empty string.
 */
package com.seldaro.core.feature.inventory.audit.network

import kotlinx.serialization.Serializable

@Serializable
data class CreateStockAuditRequest(
    val businessId: String = "",
    val storeId: String = "",
    val conductedBy: String = "",
    val notes: String = ""
)
