package com.seldaro.core.feature.stock.network

import com.seldaro.core.feature.stock.model.StockMovementReason
import kotlinx.serialization.Serializable

/**
 * Request for creating a stock movement.
 *
 * [observedBalance] defaults to `-1` when not set.
 */
@Serializable
data class CreateStockMovementRequest(
    val businessId: String = "",
    val productId: String = "",
    val storeId: String = "",
    val reason: StockMovementReason = StockMovementReason.RECEIVED,
    val quantity: Long = 0L,
    val note: String = "",
    val observedBalance: Long = -1L
)
