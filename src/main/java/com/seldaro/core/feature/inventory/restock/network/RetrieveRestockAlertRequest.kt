/*
 * Serializable pair of business and store ids; each defaults to an empty string when absent.
 */
package com.seldaro.core.feature.inventory.restock.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveRestockAlertRequest(
    val businessId: String = "",
    val storeId: String = "",
)
