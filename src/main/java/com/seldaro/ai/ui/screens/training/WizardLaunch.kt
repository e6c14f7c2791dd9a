/*
 * Holds the values for launching the wizard: only the host is required, the draft and retrain
 * context default to null, and the step defaults to OPEN_SPEC.
 */
package com.seldaro.ai.ui.screens.training

import com.seldaro.ai.training.spec.TrainingSpecDraft
import com.seldaro.ai.viewmodel.RetrainContext
import com.seldaro.ai.viewmodel.TrainingHost
import com.seldaro.ai.viewmodel.WizardStep

data class WizardLaunch(
    val host: TrainingHost,
    val draft: TrainingSpecDraft? = null,
    val step: WizardStep = WizardStep.OPEN_SPEC,
    val retrain: RetrainContext? = null,
)
