package com.seldaro.ai.ui.screens.training.components

import androidx.compose.runtime.MutableState
import com.seldaro.ai.platform.FileSystem
import com.seldaro.ai.training.ImportMode

// Pick a single .gguf file and set it as the import path, clearing any chosen import mode.
// No-op when the picker is cancelled.
suspend fun pickGgufModel(
    fileSystem: FileSystem,
    path: MutableState<String>,
    isDirectory: MutableState<Boolean>,
    mode: MutableState<ImportMode?>,
) {
    val picked = fileSystem.pickFile("Choose a GGUF model file", listOf("gguf"))
    if (picked != null) {
        path.value = picked
        // A file pick marks the path as not a directory.
        isDirectory.value = false
        // The mode is reset on every successful pick, so it must be chosen again.
        mode.value = null
    }
}
