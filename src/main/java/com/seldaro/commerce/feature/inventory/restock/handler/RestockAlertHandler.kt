package com.seldaro.commerce.feature.inventory.restock.handler

import com.seldaro.commerce.feature.inventory.restock.repository.RestockAlertRepository
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.handler.DomainHandler
import org.koin.mp.KoinPlatform

/**
 * RestockAlertHandler — DomainHandler wrapper for RestockAlertRepository.
 * Koin DI: shared from root scope.
 */
class RestockAlertHandler : DomainHandler<Any>() {

    companion object {
        fun shared(): RestockAlertHandler {
            // Referencing SeldaroKoin initializes that object before the global Koin instance is
            // read.
            val koin = SeldaroKoin
            val rootScope = KoinPlatform.getKoin().scopeRegistry.rootScope
            return rootScope.get<RestockAlertHandler>()
        }
    }

    val repository: RestockAlertRepository

    /**
     * The repository is resolved when the handler is built, so construction throws if no
     * RestockAlertRepository is registered in the root scope.
     */
    init {
        val koin = SeldaroKoin
        repository = KoinPlatform.getKoin().scopeRegistry.rootScope.get<RestockAlertRepository>()
    }
}
