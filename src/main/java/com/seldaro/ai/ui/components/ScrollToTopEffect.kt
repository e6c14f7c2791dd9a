/*
 * Jumps the palette list back to its first row, and skips the scroll when there are no results.
 */
package com.seldaro.ai.ui.components

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State

import com.seldaro.ai.commands.PaletteCommand

suspend fun scrollToTopEffect(listState: LazyListState, results: State<List<PaletteCommand>>) { if (commandPaletteResults(results).isNotEmpty()) listState.scrollToItem(0) }
