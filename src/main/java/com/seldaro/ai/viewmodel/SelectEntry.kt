/*
 * Turns a chosen catalog entry into the picker's selection state: managed sources get an
 * inspection, and other sources are resolved into download choices, a gate or a rejection.
 */
package com.seldaro.ai.viewmodel

import com.seldaro.ai.ai.ModelCatalogEntry
import com.seldaro.ai.ai.catalog.ManagedModelSource
import com.seldaro.ai.ai.catalog.ModelResolveResult
import com.seldaro.ai.ai.catalog.ModelSource
import com.seldaro.ai.viewmodel.ModelCatalogViewModel.SelectionState

/**
 * Resolve the chosen entry into a selection state: a managed inspection,
 * download choices, a gate or a rejection.
 */
private suspend fun ModelCatalogViewModel.selectEntry(
    source: ModelSource,
    entry: ModelCatalogEntry,
    sourceId: String,
) {
    // Managed sources are inspected, not resolved, so they never reach the download-choice path.
    if (source is ManagedModelSource) {
        _selection.value = SelectionState.Managed(
            entry,
            sourceId,
            source.managerName,
            source.inspect(entry),
        )
        return
    }
    // Unsupported and failed resolves both become Rejected, carrying the source's reason.
    when (val result = source.resolve(entry)) {
        is ModelResolveResult.Success -> {
            // Starts on the source's recommended candidate and computes its disk/RAM verdict up
            // front, so install can refuse at once.
            _selection.value = SelectionState.Choices(
                entry,
                result,
                result.recommendedIndex,
                sourceId,
                verdictFor(result.recommended),
            )
        }
        is ModelResolveResult.Gated ->
            _selection.value = SelectionState.Gated(entry, result)
        is ModelResolveResult.Unsupported ->
            _selection.value = SelectionState.Rejected(entry, result.reason)
        is ModelResolveResult.Failed ->
            _selection.value = SelectionState.Rejected(entry, result.reason)
    }
}
