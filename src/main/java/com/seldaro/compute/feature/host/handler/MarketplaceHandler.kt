/*
 * Pairs a marketplace view model with the marketplace repository, which the global Koin container
 * supplies when the handler is built. The view model stays null until setup runs.
 */
package com.seldaro.compute.feature.host.handler

import com.seldaro.compute.feature.host.repository.ComputeMarketplaceRepository
import com.seldaro.compute.feature.host.viewModel.MarketplaceViewModel

import org.koin.mp.KoinPlatform

class MarketplaceHandler {
    var viewModel: MarketplaceViewModel? = null
    val repository: ComputeMarketplaceRepository = KoinPlatform.getKoin().get<ComputeMarketplaceRepository>()

    fun setup(model: MarketplaceViewModel) {
        viewModel = model
    }

    companion object {
        /**
         * Returns whatever instance Koin provides, which is shared only if MarketplaceHandler is
         * registered as a single.
         */
        fun shared(): MarketplaceHandler {
            return KoinPlatform.getKoin().get<MarketplaceHandler>()
        }
    }
}
