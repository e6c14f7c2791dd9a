/*
 * Gives discount screens a DomainHandler with the discount repository, which Koin resolves when
 * the handler is built; shared returns the handler Koin provides.
 */
package com.seldaro.commerce.feature.inventory.handler

import com.seldaro.commerce.feature.inventory.repository.DiscountRepository
import com.seldaro.commerce.feature.inventory.viewModel.discount.DiscountViewModel
import com.seldaro.core.handler.DomainHandler
import org.koin.mp.KoinPlatform

class DiscountHandler : DomainHandler<DiscountViewModel>() {
    val repository: DiscountRepository = KoinPlatform.getKoin().get()

    companion object {
        fun shared(): DiscountHandler = KoinPlatform.getKoin().get()
    }
}
