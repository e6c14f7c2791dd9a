package com.seldaro.compute.feature.host.network

import com.seldaro.core.network.rest.BaseNetwork
import org.koin.mp.KoinPlatform

// The companion object gives access to the shared instance resolved from the root Koin scope.
class ComputeMarketplaceNetwork(
    private val baseUrl: String = "http://127.0.0.1:3002"
) : BaseNetwork(baseUrl), IComputeMarketplaceNetwork {

    companion object {
        /**
         * Looks up by class with no qualifier or parameters; Koin throws if it isn't started or
         * nothing is registered.
         */
        fun shared(): ComputeMarketplaceNetwork =
            KoinPlatform.getKoin().scopeRegistry.rootScope
                .get(ComputeMarketplaceNetwork::class, null, null)
    }

}
