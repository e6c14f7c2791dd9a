package com.seldaro.ai.viewmodel

import com.seldaro.ai.platform.FileSystem

/** Pick a saved training-spec JSON and open it in the wizard. A cancelled pick does nothing. */
private suspend fun openSpecFile(fs: FileSystem, model: TrainingWizardViewModel) {
    // A null pick means the user cancelled, so nothing is opened.
    val path = fs.pickFile("Import a training spec (JSON)", listOf("json")) ?: return
    model.openSpecPath(path)
}
