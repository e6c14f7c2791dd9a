package com.seldaro.ai.ui.screens.training

import androidx.compose.runtime.DisposableEffectResult

import com.seldaro.ai.viewmodel.TrainingWizardViewModel

/** Release when the wizard leaves composition. */
private class WizardDisposable(private val wizardVm: TrainingWizardViewModel) : DisposableEffectResult { override fun dispose() { wizardVm.close() } }
