/*
 * Decodes a stock-movement reply; defaults let absent keys decode, payload null when missing.
 */
package com.seldaro.core.feature.stock.network

import com.seldaro.core.feature.stock.model.StockMovement
import kotlinx.serialization.Serializable

@Serializable
data class StockMovementResponse(
    val status: String = "",
    val message: String = "",
    val payload: StockMovement? = null
)
