/*
 * Captures one caller entry; invoking it passes that entry's file path and line to onOpen.
 */
package com.seldaro.ai.ui.screens.editor

import com.seldaro.ai.model.CallGraphEntry

internal class CodeNavCallerOpenAction(
    private val onOpen: (String, Int) -> Unit,
    private val caller: CallGraphEntry,
) : Function0<Unit> {
    override fun invoke() {
        onOpen(caller.filePath, caller.lineNumber)
    }
}
