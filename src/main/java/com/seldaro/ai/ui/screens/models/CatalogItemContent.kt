package com.seldaro.ai.ui.screens.models

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.seldaro.ai.ai.ModelCatalogEntry
import com.seldaro.ai.engine.ModelLifecycleState
import com.seldaro.ai.viewmodel.ModelCatalogViewModel

// Draws the browse row for the catalog entry at the given index, with its
// install state and pull progress looked up by entry id.
private class CatalogItemContent(
    private val items: List<ModelCatalogEntry>,
    private val tab: ModelCatalogViewModel.CatalogTab,
    private val viewModel: ModelCatalogViewModel,
    private val installs: State<Map<String, ModelLifecycleState>>,
    private val pulls: State<Map<String, ModelCatalogViewModel.ManagedPullState>>,
) {
    @Composable
    fun Content(@Suppress("UNUSED_PARAMETER") scope: LazyItemScope, index: Int) {
        // Index must lie within the list captured at construction.
        val entry = items[index]
        // Reading .value here recomposes the row when either map changes; ids absent from a map
        // pass null.
        BrowseRow(
            entry = entry,
            tab = tab,
            state = installs.value[entry.id],
            pull = pulls.value[entry.id],
            onClick = { viewModel.select(entry) },
        )
    }
}
