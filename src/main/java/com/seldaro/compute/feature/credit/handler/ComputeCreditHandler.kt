/*
 * Holds a Koin-resolved credit repository and a view model assigned through setup; shared() asks
 * Koin for the handler itself.
 */
package com.seldaro.compute.feature.credit.handler

import com.seldaro.compute.feature.credit.repository.ComputeCreditRepository
import com.seldaro.compute.feature.credit.viewModel.ComputeCreditViewModel
import com.seldaro.core.di.SeldaroKoin

class ComputeCreditHandler {

    val repository: ComputeCreditRepository = SeldaroKoin.get()

    /**
     * Null until setup runs, so callers must check it before use.
     */
    var viewModel: ComputeCreditViewModel? = null

    /**
     * Setup the ViewModel
     */
    fun setup(model: ComputeCreditViewModel) {
        viewModel = model
    }

    companion object {
        fun shared(): ComputeCreditHandler {
            return SeldaroKoin.get<ComputeCreditHandler>()
        }
    }
}
