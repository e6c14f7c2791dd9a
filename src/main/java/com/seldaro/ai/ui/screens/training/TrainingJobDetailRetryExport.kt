/*
 * Lets a screen pass export retry as a plain function value bound to one view model.
 */
package com.seldaro.ai.ui.screens.training

import com.seldaro.ai.viewmodel.TrainingJobsViewModel

/**
 * No-argument action that calls [TrainingJobsViewModel.retryExport].
 */
internal class TrainingJobDetailRetryExport(
    private val viewModel: TrainingJobsViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.retryExport()
    }
}
