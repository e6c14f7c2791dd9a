package com.seldaro.compute.feature.template.network

import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.network.rest.BaseNetwork

/**
 * Declares no members of its own; all behavior is inherited.
 */
class ComputeTemplateNetwork : BaseNetwork(), IComputeTemplateNetwork {

    companion object {
        // Resolves the shared instance from the root Koin scope.
        fun shared(): ComputeTemplateNetwork =
            SeldaroKoin.koin.get()
    }
}
