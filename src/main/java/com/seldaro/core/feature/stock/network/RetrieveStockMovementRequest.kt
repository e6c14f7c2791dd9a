/*
 * Serializable request naming a business, product and store; every ID defaults to empty and the
 * result limit to 50.
 */
package com.seldaro.core.feature.stock.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveStockMovementRequest(
    val businessId: String = "",
    val productId: String = "",
    val storeId: String = "" ,
    val limit: Int = 50,
)
