/*
 * Holds the schedule repository and an optional view-model, with the handler and repository both
 * resolved from the global Koin container.
 */
package com.seldaro.compute.feature.schedule.handler

import com.seldaro.compute.feature.schedule.repository.ComputeScheduleRepository
import com.seldaro.compute.feature.schedule.viewModel.ComputeScheduleViewModel
import org.koin.mp.KoinPlatform

/**
 * Module-level dispatcher holding the schedule repository and the attached view-model.
 */
class ComputeScheduleHandler {
    companion object {
        fun shared(): ComputeScheduleHandler =
            KoinPlatform.getKoin().get<ComputeScheduleHandler>()
    }

    /**
     * Resolved once at construction; Koin throws if no ComputeScheduleRepository definition
     * exists.
     */
    val repository: ComputeScheduleRepository =
        KoinPlatform.getKoin().get<ComputeScheduleRepository>()

    /**
     * Stays null until setup runs; a later setup call replaces the earlier model.
     */
    var viewModel: ComputeScheduleViewModel? = null

    /** Attaches the view-model. */
    fun setup(model: ComputeScheduleViewModel) {
        viewModel = model
    }
}
