/*
 * Gives one access point for offer work: a Koin-resolved handler that exposes the offer repository
 * and an optional callback for newly created offers.
 */
package com.seldaro.commerce.feature.inventory.offer.handler

import com.seldaro.commerce.feature.inventory.offer.repository.OfferRepository
import com.seldaro.commerce.feature.inventory.offer.viewModel.OfferViewModel
import com.seldaro.core.feature.inventory.offer.model.Offer
import com.seldaro.core.handler.DomainHandler
import org.koin.mp.KoinPlatform

class OfferHandler : DomainHandler<OfferViewModel>() {

    companion object {
        fun shared(): OfferHandler {
            return KoinPlatform.getKoin().get<OfferHandler>()
        }
    }

    val repository: OfferRepository

    init {
        // Resolved while the handler is being constructed, so Koin must already have an
        // OfferRepository definition or construction fails.
        repository = KoinPlatform.getKoin().get<OfferRepository>()
    }

    /**
     * Stays null until a caller assigns it, so any code that invokes it must check for null first.
     */
    var onCreateNew: ((Offer) -> Unit)? = null

}
