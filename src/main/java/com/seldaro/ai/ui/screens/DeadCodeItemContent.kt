/*
 * Draws one row of a lazy list for the dead-code result at a given index: a kind label tinted by
 * AiPalette.symbolKind, the symbol name, and its location, followed by a subtle divider. The list
 * is fixed at construction and indexed on each call, so the index must lie within it.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.seldaro.ai.model.DeadCodeResult
import com.seldaro.ai.ui.theme.AiPalette
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

internal class DeadCodeItemContent(private val items: List<DeadCodeResult>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws IndexOutOfBoundsException, as with any List lookup.
        val result = items[index]
        val kind = result.kind
        val symbolName = result.symbolName
        val relativePath = result.relativePath
        val lineNumber = result.lineNumber
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = AiSpacing.xs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The fixed 80dp width keeps kind labels in one column, so names start at the same
            // offset in every row.
            Text(
                kind,
                color = AiPalette.symbolKind(kind),
                style = AiTheme.type.caption,
                modifier = Modifier.width(80.dp),
            )
            // Weight 1f gives the name whatever width is left after the kind column and the path,
            // which is measured at its natural width first.
            Text(
                symbolName,
                color = AiTheme.colors.textPrimary,
                style = AiTheme.type.code,
                modifier = Modifier.weight(1f),
            )
            // Path followed by ":line" when a line number is known
            Text(
                "$relativePath${lineNumber?.let { ":$it" } ?: ""}",
                color = AiTheme.colors.textSecondary,
                style = AiTheme.type.codeSmall,
            )
        }
        // Emitted after the Row, so every item ends with a divider, including the last one.
        HorizontalDivider(color = AiTheme.colors.borderSubtle)
    }
}
