/*
 * Serializable request holding business and store identifiers, each defaulting to empty.
 */
package com.seldaro.core.feature.inventory.restock.network

import kotlinx.serialization.Serializable

@Serializable
data class CheckRestockAlertsRequest(
    val businessId: String = "",
    val storeId: String = ""
)
