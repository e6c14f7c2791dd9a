/*
 * Gives size screens a DomainHandler with the size repository, resolved from Koin at construction;
 * shared returns the handler Koin provides.
 */
package com.seldaro.commerce.feature.inventory.handler

import com.seldaro.commerce.feature.inventory.repository.SizeRepository
import com.seldaro.commerce.feature.inventory.viewModel.size.SizeViewModel
import com.seldaro.core.handler.DomainHandler
import org.koin.mp.KoinPlatform

class SizeHandler : DomainHandler<SizeViewModel>() {
    val repository: SizeRepository = KoinPlatform.getKoin().get()

    companion object {
        fun shared(): SizeHandler = KoinPlatform.getKoin().get()
    }
}
