/*
 * A click action that opens a symbol result at its full path and line number.
 */
package com.seldaro.ai.ui.screens

import com.seldaro.ai.model.SymbolSearchResult

internal class SymbolResultOpenAction(
    private val onOpenResult: (String, Int) -> Unit,
    private val sym: SymbolSearchResult,
) : () -> Unit {
    override fun invoke() {
        onOpenResult(sym.fullPath, sym.lineNumber)
    }
}
