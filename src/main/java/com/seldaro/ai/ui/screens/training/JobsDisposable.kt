/*
 * Closes the jobs view model when the owning disposable effect is disposed.
 */
package com.seldaro.ai.ui.screens.training

import androidx.compose.runtime.DisposableEffectResult

import com.seldaro.ai.viewmodel.TrainingJobsViewModel

private class JobsDisposable(private val jobsVm: TrainingJobsViewModel) : DisposableEffectResult { override fun dispose() { jobsVm.close() } }
