package com.seldaro.ai.viewmodel

import com.seldaro.ai.platform.FileSystem
import com.seldaro.ai.training.spec.SpecLenses
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

/**
 * Save the spec to a picked directory. A cancelled directory pick is a silent no-op; a failed write
 * surfaces as a failure in state.
 */
private suspend fun saveSpec(fs: FileSystem, model: TrainingWizardViewModel) {
    val dir = fs.pickDirectory("Choose where to save the training spec") ?: return
    val sep = if (dir.contains('\\') && !dir.contains('/')) "\\" else "/"
    // Trailing separators are trimmed first so the join never doubles them.
    val path = dir.trimEnd('/', '\\') + sep + TrainingWizardViewModel.specFileName(model._state.value.draft[SpecLenses.NAME])
    try {
        // The saved file ends with a trailing newline.
        fs.writeFile(path, model._state.value.canonicalJson + "\n")
        model._state.update { it.copy(notice = "Saved $path") }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        model._state.update { it.copy(failure = e.failureOf()) }
    }
}
