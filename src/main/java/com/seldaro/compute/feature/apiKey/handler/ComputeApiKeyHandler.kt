/*
 * Keeps the API-key repository, taken from Koin when the handler is built, and a view model that
 * stays null until setup is called.
 */
package com.seldaro.compute.feature.apiKey.handler

import com.seldaro.compute.feature.apiKey.repository.ComputeApiKeyRepository
import com.seldaro.compute.feature.apiKey.viewModel.ComputeApiKeyViewModel
import org.koin.mp.KoinPlatform

class ComputeApiKeyHandler {

    val repository: ComputeApiKeyRepository = KoinPlatform.getKoin().get()
    var viewModel: ComputeApiKeyViewModel? = null

    companion object {
        /**
         * Resolves the handler from Koin instead of constructing it, so the Koin registration
         * decides whether callers share one instance.
         */
        fun shared(): ComputeApiKeyHandler = KoinPlatform.getKoin().get()
    }

    fun setup(model: ComputeApiKeyViewModel) {
        this.viewModel = model;
    }

}
