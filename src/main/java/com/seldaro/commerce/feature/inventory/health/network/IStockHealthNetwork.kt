package com.seldaro.commerce.feature.inventory.health.network

import com.seldaro.core.feature.inventory.health.network.RetrieveStockHealthRequest
import com.seldaro.core.feature.inventory.health.network.RetrieveStockHealthResponse

/**
 * Network protocol for StockHealth feature.
 */
interface IStockHealthNetwork {
    /**
     * The response comes back through onResult instead of a return value, while the call itself
     * suspends.
     */
    suspend fun retrieve(request: RetrieveStockHealthRequest, onResult: (RetrieveStockHealthResponse) -> Unit)
}
