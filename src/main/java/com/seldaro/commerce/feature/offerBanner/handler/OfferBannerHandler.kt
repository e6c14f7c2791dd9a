/*
 * Gives shared access to the OfferBannerRepository from the Koin root scope, plus an optional
 * callback that receives a new OfferBanner; shared() returns the root-scope instance, so the
 * handler must be registered there.
 */
package com.seldaro.commerce.feature.offerBanner.handler

import com.seldaro.commerce.feature.offerBanner.repository.OfferBannerRepository
import com.seldaro.commerce.feature.offerBanner.viewModel.OfferBannerViewModel
import com.seldaro.core.feature.offerBanner.model.OfferBanner
import com.seldaro.core.handler.DomainHandler
import org.koin.mp.KoinPlatform

class OfferBannerHandler : DomainHandler<OfferBannerViewModel>() {
    // Data
    val repository = KoinPlatform.getKoin().scopeRegistry.rootScope.get<OfferBannerRepository>()

    // Call Back
    var onCreateNew: ((OfferBanner) -> Unit)? = null

    companion object {
        fun shared(): OfferBannerHandler = KoinPlatform.getKoin().scopeRegistry.rootScope.get()
    }
}
