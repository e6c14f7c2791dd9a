/*
 * Inventory velocity handler that pulls its InventoryVelocityRepository from the global Koin
 * container when constructed, while shared() looks up the handler itself in Koin the same way.
 */
package com.seldaro.commerce.feature.inventory.velocity.handler

import com.seldaro.commerce.feature.inventory.velocity.repository.InventoryVelocityRepository
import com.seldaro.core.handler.DomainHandler
import org.koin.mp.KoinPlatform

class InventoryVelocityHandler : DomainHandler<Any>() {
    val repository = KoinPlatform.getKoin().get<InventoryVelocityRepository>()

    companion object {
        fun shared(): InventoryVelocityHandler {
            return KoinPlatform.getKoin().get<InventoryVelocityHandler>()
        }
    }
}
