/*
 * Ties warehouse state to a handler resolved through Koin; repository is fetched once when the
 * handler is built, so Koin must be started before shared() or any construction.
 */
package com.seldaro.commerce.feature.inventory.warehouse.handler

import com.seldaro.commerce.feature.inventory.warehouse.repository.WarehouseRepository
import com.seldaro.core.handler.DomainHandler
import org.koin.mp.KoinPlatform

class WarehouseHandler : DomainHandler<Any>() {

    val repository: WarehouseRepository = KoinPlatform.getKoin().get<WarehouseRepository>()

    companion object {
        fun shared(): WarehouseHandler = KoinPlatform.getKoin().get<WarehouseHandler>()
    }
}
