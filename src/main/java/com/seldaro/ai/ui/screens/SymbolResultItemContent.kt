/*
 * Draws one lazy-list symbol row by index from the captured list, with a remembered open action,
 * followed by a divider inset 16 dp on each side.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.seldaro.ai.model.SymbolSearchResult

class SymbolResultItemContent(
    private val items: List<SymbolSearchResult>,
    private val onOpenResult: (String, Int) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        i: Int,
    ) {
        val result = items[i]
        // Keyed on callback and result, so a new action is built only when either of them changes.
        val onClick = remember(onOpenResult, result) { SymbolResultOpenAction(onOpenResult, result) }
        SymbolResultRow(result, onClick )
        HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp))
    }
}
