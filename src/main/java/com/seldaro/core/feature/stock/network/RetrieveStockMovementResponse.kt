/*
 * Serializable wrapper around the returned stock movements; payload is null when the field is
 * absent.
 */
package com.seldaro.core.feature.stock.network

import com.seldaro.core.feature.stock.model.StockMovement
import kotlinx.serialization.Serializable

@Serializable
data class RetrieveStockMovementResponse(
    val payload: List<StockMovement>? = null
)
