/*
 * Pairs a compute node view model with a repository from Koin's root scope; shared() resolves the
 * handler from that same scope.
 */
package com.seldaro.compute.feature.node.handler

import com.seldaro.compute.feature.node.repository.ComputeNodeRepository
import com.seldaro.compute.feature.node.viewModel.ComputeNodeViewModel
import org.koin.mp.KoinPlatform

class ComputeNodeHandler {

    /**
     * Null until setup runs.
     */
    var viewModel: ComputeNodeViewModel? = null

    /**
     * Resolved once, at construction.
     */
    val repository = KoinPlatform.getKoin().scopeRegistry.rootScope
        .get<ComputeNodeRepository>()

    fun setup(model: ComputeNodeViewModel) {
        viewModel = model
    }

    companion object {
        fun shared() = KoinPlatform.getKoin().scopeRegistry.rootScope.get<ComputeNodeHandler>()
    }
}
