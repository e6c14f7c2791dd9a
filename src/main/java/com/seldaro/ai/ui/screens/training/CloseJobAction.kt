package com.seldaro.ai.ui.screens.training

import com.seldaro.ai.viewmodel.TrainingJobsViewModel

/** Reference to [TrainingJobsViewModel.closeJob]. */
private class CloseJobAction(private val vm: TrainingJobsViewModel) : () -> Unit { override fun invoke() { vm.closeJob() } }
