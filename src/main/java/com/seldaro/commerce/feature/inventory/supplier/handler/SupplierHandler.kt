/*
 * Provides a root-scope handler through Koin that exposes a SupplierRepository, with shared()
 * returning the root scope's registered instance.
 */
package com.seldaro.commerce.feature.inventory.supplier.handler

import com.seldaro.commerce.feature.inventory.supplier.repository.SupplierRepository
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.handler.DomainHandler
import org.koin.mp.KoinPlatform

/**
 * SupplierHandler — DomainHandler wrapper for SupplierRepository.
 * Koin DI: shared from root scope.
 */
class SupplierHandler : DomainHandler<Any>() {

    companion object {
        fun shared(): SupplierHandler {
            // Touching the SeldaroKoin object forces its initialization before the global Koin
            // instance is read.
            val koin = SeldaroKoin
            val rootScope = KoinPlatform.getKoin().scopeRegistry.rootScope
            return rootScope.get<SupplierHandler>()
        }
    }

    val repository: SupplierRepository

    /**
     * The repository is resolved once, at construction.
     */
    init {
        val koin = SeldaroKoin
        repository = KoinPlatform.getKoin().scopeRegistry.rootScope.get<SupplierRepository>()
    }
}
