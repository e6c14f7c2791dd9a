package com.seldaro.compute.feature.node.network

import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.network.rest.BaseNetwork
import org.koin.mp.KoinPlatform

/**
 * Omitted arguments default to SeldaroKoin's shared session and keychain.
 */
class ComputeNodeNetwork(session: Session = SeldaroKoin.shared.session, keychain: Keychain = SeldaroKoin.shared.keychain) : BaseNetwork(session, keychain), IComputeNodeNetwork {

    companion object {
        /**
         * Returns the shared instance resolved from the Koin root scope.
         */
        fun shared(): ComputeNodeNetwork {
            // Unqualified lookup; throws if Koin has no ComputeNodeNetwork definition.
            return KoinPlatform.getKoin().scopeRegistry.rootScope.get(ComputeNodeNetwork::class, null, null)
        }
    }
}
