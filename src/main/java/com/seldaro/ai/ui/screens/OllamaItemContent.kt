/*
 * Draws one lazy-list row: the model at the given index goes to OllamaModelRow, then a divider in
 * the subtle border color follows it.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import com.seldaro.ai.ai.AIModel
import com.seldaro.ai.ui.theme.AiTheme

@Suppress("unused")
private class OllamaItemContent(
    private val items: List<AIModel>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(
        itemScope: androidx.compose.foundation.lazy.LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, or the lookup throws.
        val m = items[index]
        OllamaModelRow(m)
        HorizontalDivider(color = AiTheme.colors.borderSubtle)
    }
}
