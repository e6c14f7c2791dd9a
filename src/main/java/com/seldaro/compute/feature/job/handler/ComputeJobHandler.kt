/*
 * Pairs the compute job repository, fetched from Koin when the handler is built, with a view model
 * that callers attach later through setup, and shared() also obtains the handler from Koin.
 */
package com.seldaro.compute.feature.job.handler

import com.seldaro.compute.feature.job.repository.ComputeJobRepository
import com.seldaro.compute.feature.job.viewModel.ComputeJobViewModel
import org.koin.mp.KoinPlatform

public class ComputeJobHandler {
    /**
     * Stays null until setup is called.
     */
    public var viewModel: ComputeJobViewModel? = null

    // Resolved from the Koin root scope
    public val repository: ComputeJobRepository = KoinPlatform.getKoin().get<ComputeJobRepository>()

    public companion object {
        public fun shared(): ComputeJobHandler = KoinPlatform.getKoin().get<ComputeJobHandler>()
    }

    public fun setup(model: ComputeJobViewModel) {
        viewModel = model
    }
}
