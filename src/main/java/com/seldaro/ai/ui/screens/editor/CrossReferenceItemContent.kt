/*
 * Renders one cross-reference row for each lazy-list index, passing the result's path, line and a
 * remembered open action to NavRow.
 */
package com.seldaro.ai.ui.screens.editor

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.seldaro.ai.model.CrossReferenceResult

private class CrossReferenceItemContent(
    private val items: List<CrossReferenceResult>,
    private val onOpen: (String, Int) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must fall within items, or the list lookup throws.
        val result = items[index]
        // The title falls back to the symbol name when the context is null or only whitespace; for
        // example, the context "  foo()  " is trimmed to "foo()".
        val subtitle = result.context?.trim()?.takeIf { it.isNotBlank() } ?: result.symbolName
        // The click action is remembered with onOpen and result as keys, so recomposition reuses
        // it until either one changes.
        NavRow(
            title = subtitle,
            subtitle = null,
            path = result.relativePath,
            line = result.lineNumber,
            icon = Icons.Default.Search,
            onClick = remember(onOpen, result) { OpenCrossReferenceAction(onOpen, result) },
        )
    }
}
