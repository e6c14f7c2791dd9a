/*
 * Exposes the stock-health repository to callers through a handler that Koin builds. The
 * repository is fetched from Koin when the handler is constructed.
 */
package com.seldaro.commerce.feature.inventory.health.handler

import com.seldaro.commerce.feature.inventory.health.repository.StockHealthRepository
import com.seldaro.core.handler.DomainHandler
import org.koin.mp.KoinPlatform

/**
 * Handler for StockHealth feature.
 */
class StockHealthHandler() : DomainHandler<Any>() {
    
    val repository: StockHealthRepository = KoinPlatform.getKoin().get()

    companion object {
        // Looks the handler up in the global Koin container, so Koin must be started before the
        // first call.
        fun shared(): StockHealthHandler {
            return KoinPlatform.getKoin().get<StockHealthHandler>()
        }
    }
}
