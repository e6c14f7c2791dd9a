package com.seldaro.ai.ui.components

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State

import com.seldaro.ai.commands.PaletteCommand

// Scrolls only when the selected row is not already on screen.
suspend fun scrollToSafeIndexEffect(listState: LazyListState, safeIndex: Int, results: State<List<PaletteCommand>>) { if (commandPaletteResults(results).isEmpty()) return; val visible = listState.layoutInfo.visibleItemsInfo.any { it.index == safeIndex }; if (!visible) listState.scrollToItem(safeIndex) }
