/*
 * Serializable filters for a stock health query; any field left out becomes an empty string.
 */
package com.seldaro.core.feature.inventory.health.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveStockHealthRequest(
    val businessId: String = "",
    val storeId: String = "",
    val healthCategory: String = "",
    val abcCategory: String = ""
)
