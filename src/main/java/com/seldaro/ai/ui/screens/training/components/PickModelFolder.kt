package com.seldaro.ai.ui.screens.training.components

import androidx.compose.runtime.MutableState
import com.seldaro.ai.platform.FileSystem
import com.seldaro.ai.training.ImportMode

// Pick a Hugging Face model folder and set it as the import path, clearing any chosen import
// mode. No-op when the picker is cancelled.
suspend fun pickModelFolder(
    fileSystem: FileSystem,
    path: MutableState<String>,
    isDirectory: MutableState<Boolean>,
    mode: MutableState<ImportMode?>,
) {
    val picked = fileSystem.pickDirectory("Choose a Hugging Face model folder")
    if (picked != null) {
        path.value = picked
        // A folder pick marks the path as a directory.
        isDirectory.value = true
        // The mode is reset on every successful pick, so it must be chosen again.
        mode.value = null
    }
}
