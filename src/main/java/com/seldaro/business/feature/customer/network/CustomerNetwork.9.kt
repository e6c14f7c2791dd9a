package com.seldaro.business.feature.customer.network

import com.seldaro.core.network.rest.BaseNetwork
import org.koin.mp.KoinPlatform

class CustomerNetwork : ICustomerNetwork, BaseNetwork() {

    companion object {
        // Resolves the instance registered in the root Koin scope.
        fun shared(): CustomerNetwork {
            // Unqualified lookup without parameters; Koin throws rather than returning null when
            // nothing is registered.
            return KoinPlatform.getKoin().scopeRegistry.rootScope
                .get(CustomerNetwork::class, null, null)
        }
    }
}
