/*
 * Serializable reply to a stock health query, with a status, a message and a list of StockHealth
 * entries.
 */
package com.seldaro.core.feature.inventory.health.network

import com.seldaro.core.feature.inventory.health.model.StockHealth
import kotlinx.serialization.Serializable

/**
 * Missing fields take their defaults, so payload decodes as an empty list.
 */
@Serializable
data class RetrieveStockHealthResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<StockHealth> = emptyList()
)
