/*
 * Draws one structure entry as a single line of small code text, indented by two leading spaces.
 * The line shows the entry's kind and name, and its line number only when that number is non-null.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.seldaro.ai.model.FileStructureEntry
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

class CodeBrowserStructureItem(
    private val items: List<FileStructureEntry>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        Text(
            "  ${item.kind} ${item.name}" +
                (item.lineNumber?.let { " :$it" } ?: ""),
            style = AiTheme.type.codeSmall,
            color = AiTheme.colors.textSecondary,
            modifier = Modifier.padding(horizontal = AiSpacing.md, vertical = 1.dp),
        )
    }
}
