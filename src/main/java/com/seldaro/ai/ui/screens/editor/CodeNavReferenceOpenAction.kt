/*
 * Captures one cross-reference result; invoking it passes that reference's file path and line to
 * onOpen.
 */
package com.seldaro.ai.ui.screens.editor

import com.seldaro.ai.model.CrossReferenceResult

internal class CodeNavReferenceOpenAction(
    private val onOpen: (String, Int) -> Unit,
    private val ref: CrossReferenceResult,
) : Function0<Unit> {
    override fun invoke() {
        onOpen(ref.filePath, ref.lineNumber)
    }
}
