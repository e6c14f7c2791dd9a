/*
 * Draws one selectable file row of a lazy list: each call reads the item at index, highlights it
 * when its fullPath matches the shared selected state, and writes that file into the state on
 * press. Items and the selection holder are fixed at construction, so every row drawn by one
 * instance shares the same selection.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.seldaro.ai.model.FileListResult
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ui.component.premium.seldaroPress

internal class DependenciesItemContent(
    private val items: List<FileListResult>,
    private val selected: MutableState<FileListResult?>,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val file = items[index]
        // Selection is compared by fullPath rather than identity, so a file with the same path
        // from a reloaded list still shows as selected; a null selection highlights nothing.
        val isSelected = selected.value?.fullPath == file.fullPath
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(if (isSelected) AiTheme.colors.accent.copy(alpha = 0.12f) else Color.Transparent)
                .seldaroPress { selected.value = file }
                .padding(horizontal = AiSpacing.md, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Filled.Description, null, Modifier.size(16.dp), tint = AiTheme.colors.textTertiary)
            Spacer(Modifier.width(AiSpacing.sm))
            // Long relative paths are cut to one line with an ellipsis.
            Text(file.relativePath, color = AiTheme.colors.textPrimary, style = AiTheme.type.body, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // The divider sits outside the Row, so it is neither pressable nor highlighted.
        HorizontalDivider(color = AiTheme.colors.borderSubtle)
    }
}
