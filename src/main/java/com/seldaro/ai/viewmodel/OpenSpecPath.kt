package com.seldaro.ai.viewmodel

import com.seldaro.ai.platform.FileSystem
import kotlinx.coroutines.flow.update

/** Open a spec JSON at [path] into a wizard controller. A missing/unreadable file surfaces a typed failure. */
private suspend fun openSpecPath(fs: FileSystem, path: String, model: TrainingWizardViewModel) {
    val text = fs.readFile(path)
    // A null read is reported as a typed failure, and the wizard is not given any text.
    if (text == null) {
        model._state.update {
            it.copy(failure = model.failure("path_not_found_on_host", "Could not read $path."))
        }
        return
    }
    model.openSpecText(text)
}
