package com.seldaro.ai.viewmodel

import com.seldaro.ai.platform.FileSystem

/** Pick an on-device **training dataset** (`.jsonl`) and fill the source path. */
private suspend fun pickDatasetFile(fs: FileSystem, model: TrainingWizardViewModel) {
    // Only .jsonl files are offered, and a cancelled pick changes nothing.
    val path = fs.pickFile("Choose a training dataset (.jsonl)", listOf("jsonl")) ?: return
    model.useDatasetPath(path)
}
