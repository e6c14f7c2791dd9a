/*
 * Gives UOM screens a DomainHandler with the UOM repository, resolved from Koin at construction;
 * shared returns the handler Koin provides.
 */
package com.seldaro.commerce.feature.inventory.handler

import com.seldaro.commerce.feature.inventory.repository.UOMRepository
import com.seldaro.commerce.feature.inventory.viewModel.uom.UOMViewModel
import com.seldaro.core.handler.DomainHandler
import org.koin.mp.KoinPlatform

class UOMHandler : DomainHandler<UOMViewModel>() {
    val repository: UOMRepository = KoinPlatform.getKoin().get()

    companion object {
        fun shared(): UOMHandler = KoinPlatform.getKoin().get()
    }
}
