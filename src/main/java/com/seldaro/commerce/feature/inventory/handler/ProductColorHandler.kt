/*
 * Gives product color screens a DomainHandler with the product color repository, resolved from
 * Koin when the handler is built; shared returns the Koin-provided handler.
 */
package com.seldaro.commerce.feature.inventory.handler

import com.seldaro.commerce.feature.inventory.repository.ProductColorRepository
import com.seldaro.commerce.feature.inventory.viewModel.product_color.ProductColorViewModel
import com.seldaro.core.handler.DomainHandler
import org.koin.mp.KoinPlatform

class ProductColorHandler : DomainHandler<ProductColorViewModel>() {
    val repository: ProductColorRepository = KoinPlatform.getKoin().get()

    companion object {
        fun shared(): ProductColorHandler = KoinPlatform.getKoin().get()
    }
}
