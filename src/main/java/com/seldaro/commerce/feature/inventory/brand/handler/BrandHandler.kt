/*
 * Connects brand screens to DomainHandler and gives them the brand repository, resolving both
 * through the global Koin container.
 */
package com.seldaro.commerce.feature.inventory.brand.handler

import com.seldaro.commerce.feature.inventory.brand.repository.BrandRepository
import com.seldaro.commerce.feature.inventory.brand.viewmodel.BrandViewModel
import com.seldaro.core.handler.DomainHandler
import org.koin.mp.KoinPlatform

class BrandHandler : DomainHandler<BrandViewModel>() {

    /**
     * Resolved once, when the handler is constructed.
     */
    val repository: BrandRepository = KoinPlatform.getKoin().get()

    companion object {
        fun shared(): BrandHandler = KoinPlatform.getKoin().get()
    }
}
