/*
 * Renders one item of a lazy symbol list: the entry at the given index is drawn by SymbolRow, then
 * a divider inset by AiSpacing.lg on both sides.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.seldaro.ai.model.FileStructureEntry
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

/** Lambda-class for the symbol LazyColumn item lambda. */
internal class SymbolListItemContent(
    private val items: List<FileStructureEntry>,
    private val onSymbolClick: ((FileStructureEntry) -> Unit)?,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // A null onSymbolClick stays null; otherwise the bound wrapper is remembered per callback
        // and entry, so it is rebuilt only when either changes.
        SymbolRow(entry = item, onSymbolClick = onSymbolClick?.let { cb -> remember(cb, item) { { cb(item) } } })
        HorizontalDivider(
            modifier = Modifier.padding(horizontal = AiSpacing.lg),
            color = AiTheme.colors.borderSubtle,
        )
    }
}
