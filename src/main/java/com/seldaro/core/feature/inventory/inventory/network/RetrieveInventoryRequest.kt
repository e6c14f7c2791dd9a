/*
 * Serializable request carrying a business id and a last sync date string.
 */
package com.seldaro.core.feature.inventory.inventory.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveInventoryRequest(
    val businessId: String = "",
    val lastSyncDate: String = ""
)
