/*
 * Keeps an optional execution view model, attached through setup, alongside a repository resolved
 * from Koin.
 */
package com.seldaro.compute.feature.execution.handler

import com.seldaro.compute.feature.execution.repository.ComputeExecutionRepository
import com.seldaro.compute.feature.execution.viewModel.ComputeExecutionViewModel
import org.koin.mp.KoinPlatform

class ComputeExecutionHandler {
    var viewModel: ComputeExecutionViewModel? = null

    /**
     * Resolved once at construction, so Koin must already be started when a handler is created.
     */
    val repository: ComputeExecutionRepository = KoinPlatform.getKoin().get()

    fun setup(model: ComputeExecutionViewModel) {
        viewModel = model
    }

    companion object {
        fun shared(): ComputeExecutionHandler = KoinPlatform.getKoin().get()
    }
}
