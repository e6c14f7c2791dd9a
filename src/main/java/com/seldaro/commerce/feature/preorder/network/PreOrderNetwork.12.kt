package com.seldaro.commerce.feature.preorder.network

import com.seldaro.core.network.rest.BaseNetwork
import org.koin.mp.KoinPlatform

/**
 * Constructor is internal, so code outside the module obtains instances through shared().
 */
class PreOrderNetwork internal constructor(): IPreOrderNetwork, BaseNetwork() {

    companion object {
        // Resolves the instance registered in Koin's root scope.
        fun shared(): PreOrderNetwork =
            KoinPlatform.getKoin().scopeRegistry.rootScope.get(PreOrderNetwork::class, null, null)
    }
}
