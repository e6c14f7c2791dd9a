/*
 * Holds a repository fetched from the SeldaroKoin container when constructed, plus a view model
 * that stays null until setup attaches one; shared returns whatever handler that container
 * provides.
 */
package com.seldaro.compute.feature.volume.handler

import com.seldaro.compute.feature.volume.repository.ComputeVolumeRepository
import com.seldaro.compute.feature.volume.viewModel.ComputeVolumeViewModel
import com.seldaro.core.di.SeldaroKoin

class ComputeVolumeHandler {

    val repository: ComputeVolumeRepository = SeldaroKoin.get()
    /**
     * Stays null until setup runs, so callers should call setup before relying on it.
     */
    var viewModel: ComputeVolumeViewModel? = null

    fun setup(model: ComputeVolumeViewModel) {
        this.viewModel = model
    }

    companion object {
        fun shared(): ComputeVolumeHandler = SeldaroKoin.get<ComputeVolumeHandler>()
    }
}
