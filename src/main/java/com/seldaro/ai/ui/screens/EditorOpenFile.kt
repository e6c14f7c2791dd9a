package com.seldaro.ai.ui.screens

import com.seldaro.ai.viewmodel.EditorViewModel

/**
 * Opens [path] in the editor from a coroutine launched by the
 * editor screen.
 */
internal suspend fun openEditorFile(
    vm: EditorViewModel,
    path: String,
) {
    // Exceptions from openFile propagate to the launching coroutine; nothing is caught here.
    vm.openFile(path)
}
