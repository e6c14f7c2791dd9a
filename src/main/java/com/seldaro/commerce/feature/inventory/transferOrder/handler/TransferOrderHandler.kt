/*
 * Transfer order handler that fetches its TransferOrderRepository from the global Koin container
 * when constructed, so Koin must already be started and must declare that repository.
 */
package com.seldaro.commerce.feature.inventory.transferOrder.handler

import com.seldaro.commerce.feature.inventory.transferOrder.repository.TransferOrderRepository
import com.seldaro.core.handler.DomainHandler
import org.koin.mp.KoinPlatform

class TransferOrderHandler : DomainHandler<Any>() {
    val repository = KoinPlatform.getKoin().get<TransferOrderRepository>()

    companion object {
        fun shared(): TransferOrderHandler {
            return KoinPlatform.getKoin().get<TransferOrderHandler>()
        }
    }
}
