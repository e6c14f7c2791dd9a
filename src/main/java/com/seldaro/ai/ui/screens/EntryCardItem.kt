/*
 * Renders the context entry at a given list position as an entry card, for use inside a lazy list
 * item scope.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.seldaro.ai.mcp.ContextEntry
import com.seldaro.ai.ui.screens.contextinspector.EntryCard

@Composable
private fun LazyItemScope.EntryCardItem(
    items: List<ContextEntry>,
    index: Int,
) {
    // An index outside items throws IndexOutOfBoundsException, so the index must come from this
    // same list.
    val entry = items[index]
    EntryCard(entry)
}
