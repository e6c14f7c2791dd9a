/*
 * Renders the depends-on relation at a given index as a dependency row with an eastward arrow, the
 * accent tint and a fixed label.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.East
import androidx.compose.runtime.Composable

import com.seldaro.ai.model.DependencyResult
import com.seldaro.ai.ui.theme.AiTheme

private class DependsOnItem(
    private val items: List<DependencyResult>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The lazy list supplies the index, and it must fall within items.
        val relation = items[index]
        DependencyRow(
            relation = relation,
            icon = Icons.Default.East,
            tint = AiTheme.colors.accent,
            label = "Depends on",
        )
    }
}
