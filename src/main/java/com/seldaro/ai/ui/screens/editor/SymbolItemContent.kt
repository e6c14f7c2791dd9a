/*
 * Renders one symbol row for each lazy-list index, showing the name, a subtitle and the location,
 * with a remembered open action.
 */
package com.seldaro.ai.ui.screens.editor

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.seldaro.ai.model.SymbolSearchResult

private class SymbolItemContent(
    private val items: List<SymbolSearchResult>,
    private val onOpen: (String, Int) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val result = items[index]
        // The subtitle is the signature unless it is null or blank, and otherwise the kind; unlike
        // the cross-reference title, the signature is not trimmed.
        val subtitle = result.signature?.takeIf { it.isNotBlank() } ?: result.kind
        // onClick is remembered for each onOpen and result pair, so recomposition reuses it.
        NavRow(
            title = result.name,
            subtitle = subtitle,
            path = result.relativePath,
            line = result.lineNumber,
            icon = Icons.Default.MyLocation,
            onClick = remember(onOpen, result) { OpenSymbolAction(onOpen, result) },
        )
    }
}
