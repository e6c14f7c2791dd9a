/*
 * Gets its repository from the Koin container when it is built. The view model stays null until
 * setup is called, and shared() resolves the handler itself from Koin.
 */
package com.seldaro.compute.feature.template.handler

import com.seldaro.compute.feature.template.repository.ComputeTemplateRepository
import com.seldaro.compute.feature.template.viewModel.ComputeTemplateViewModel
import org.koin.mp.KoinPlatform

class ComputeTemplateHandler {

    val repository: ComputeTemplateRepository = KoinPlatform.getKoin().get()

    var viewModel : ComputeTemplateViewModel? = null

    fun setup(model: ComputeTemplateViewModel){
        viewModel = model
    }

    companion object {
        fun shared(): ComputeTemplateHandler {
            return KoinPlatform.getKoin().get()
        }
    }
}
