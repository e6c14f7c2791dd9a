package com.seldaro.ai.ui.screens

import com.seldaro.ai.model.FileStructureEntry

// Tapping a symbol row reports it to the callback.
private class SymbolClickAction(
    private val cb: (FileStructureEntry) -> Unit,
    private val sym: FileStructureEntry,
) : () -> Unit {
    /**
     * Each instance is bound to one entry, so cb receives that row's symbol.
     */
    override fun invoke() {
        cb(sym)
    }
}
