package com.seldaro.ai.viewmodel

import com.seldaro.ai.platform.FileSystem

/** Pick the on-device Hugging Face **model folder** for the base. */
private suspend fun pickBaseFolder(fs: FileSystem, model: TrainingWizardViewModel) {
    // Cancelling the picker returns null, which leaves the current base path unchanged.
    val dir = fs.pickDirectory("Choose a Hugging Face model folder (config.json + safetensors)") ?: return
    model.dispatch(WizardAction.SetPathBase(dir))
}
