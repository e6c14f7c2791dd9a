/*
 * Draws the row at a given index by passing that index's record to LogEntryCard; an index outside
 * items throws.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.seldaro.ai.mcp.ToolCallRecord

class IndexedItemContent(
    val items: List<ToolCallRecord>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val record = items[index]
        LogEntryCard(record)
    }
}
