package com.seldaro.compute.feature.schedule.network

import com.seldaro.core.network.rest.BaseNetwork
import org.koin.mp.KoinPlatform

class ComputeScheduleNetwork : BaseNetwork(), IComputeScheduleNetwork {

    /**
     * Koin must be started with this class defined first, or shared() throws.
     */
    companion object {
        /** Shared instance, resolved from the root Koin scope. */
        fun shared(): ComputeScheduleNetwork =
            KoinPlatform.getKoin().scopeRegistry.rootScope.get<ComputeScheduleNetwork>()
    }
}
