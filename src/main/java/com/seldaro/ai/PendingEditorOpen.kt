/*
 * Handles a one-shot request to open a file at a line held in shared state; an empty state does
 * nothing.
 */
package com.seldaro.ai

import androidx.compose.runtime.MutableState

import com.seldaro.ai.viewmodel.EditorViewModel

internal class PendingEditorOpen(
    private val pendingEditorOpen: MutableState<Pair<String, Int>?>,
    private val editorVm: EditorViewModel,
) {
    operator fun invoke() {
        pendingEditorOpen.value?.let { (path, line) ->
            editorVm.openFileAtLine(path, line)
            // Clearing the state stops a later call from reopening the same file.
            pendingEditorOpen.value = null
        }
    }
}
