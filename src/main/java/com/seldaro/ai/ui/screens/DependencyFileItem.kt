/*
 * Renders one file entry of a lazy list as a tappable row with a file icon, and shows the full
 * path in a tooltip. The list, the current selection and the selection callback are fixed when the
 * object is built. Each call takes the item at its index, highlights the row when that item
 * matches the selection, and attaches a remembered click action.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.seldaro.ai.model.FileListResult
import com.seldaro.ai.ui.components.AiTooltip
import com.seldaro.ai.ui.theme.AiRadius
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ui.component.premium.seldaroPress

private class DependencyFileItem(
    private val items: List<FileListResult>,
    private val selectedFile: FileListResult?,
    private val onFileSelect: (FileListResult) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val file = items[index]
        // Files are matched by full path, so another instance with the same path still counts as
        // selected. A null selection highlights nothing.
        val isSelected = selectedFile?.fullPath == file.fullPath
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = MinTapTarget)
                .clip(RoundedCornerShape(AiRadius.sm))
                .background(if (isSelected) AiTheme.colors.accent.copy(alpha = 0.12f) else Color.Transparent)
                .seldaroPress(onClick = remember(onFileSelect, file) { FileSelectAction(onFileSelect, file) })
                .padding(AiSpacing.sm),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.Default.Description,
                contentDescription = "File",
                modifier = Modifier.size(16.dp),
                tint = AiTheme.colors.textTertiary,
            )
            Spacer(Modifier.width(AiSpacing.sm))
            AiTooltip(text = file.fullPath, content = FileTooltipContent(file))
        }
    }
}
