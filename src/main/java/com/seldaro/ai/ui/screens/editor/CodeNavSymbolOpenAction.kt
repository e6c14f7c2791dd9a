/*
 * Captures one symbol search result; invoking it passes its full path and line to onOpen.
 */
package com.seldaro.ai.ui.screens.editor

import com.seldaro.ai.model.SymbolSearchResult

internal class CodeNavSymbolOpenAction(
    private val onOpen: (String, Int) -> Unit,
    private val def: SymbolSearchResult,
) : Function0<Unit> {
    override fun invoke() {
        onOpen(def.fullPath, def.lineNumber)
    }
}
