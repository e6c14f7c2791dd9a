/*
 * Bundles definition, reference and caller lists into one value, with each list defaulting to
 * empty.
 */
package com.seldaro.ai.ui.screens.editor

import com.seldaro.ai.model.CallGraphEntry
import com.seldaro.ai.model.CrossReferenceResult
import com.seldaro.ai.model.SymbolSearchResult

/** Aggregated code-navigation results. */
data class CodeNavResult(
    val definitions: List<SymbolSearchResult> = emptyList(),
    val references: List<CrossReferenceResult> = emptyList(),
    val callers: List<CallGraphEntry> = emptyList(),
) {
    /**
     * True only when all three lists are empty, so a single entry in any of them makes it false.
     */
    val isEmpty: Boolean
        get() = definitions.isEmpty() && references.isEmpty() && callers.isEmpty()
}
