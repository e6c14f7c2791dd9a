/*
 * Draws one selectable file row for the dependencies list: an icon and the relative path, tinted
 * when selected, with the full path in a tooltip.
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.seldaro.ai.model.FileListResult
import com.seldaro.ai.ui.components.AiTooltip
import com.seldaro.ai.ui.theme.AiRadius
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ui.component.premium.seldaroPress

/** One file row of the dependencies screen; the full path shows as a tooltip. */
@Composable
fun FileItem(file: FileListResult, isSelected: Boolean, onClick: () -> Unit) {
    // Clip comes before the background, so the selection tint has rounded corners. The press
    // modifier sits before padding, so the padded area also responds to taps, and the row is never
    // under 44 dp high.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp)
            .clip(RoundedCornerShape(AiRadius.sm))
            .background(if (isSelected) AiTheme.colors.accent.copy(alpha = 0.12f) else Color.Transparent)
            .seldaroPress(onClick = onClick)
            .padding(AiSpacing.sm),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The content description is the fixed word File, the same for every row.
        Icon(Icons.Default.Description, contentDescription = "File", modifier = Modifier.size(16.dp), tint = AiTheme.colors.textTertiary)
        Spacer(Modifier.width(AiSpacing.sm))
        // The row shows the relative path cut to one line, and the tooltip carries the full path
        // that the ellipsis may hide.
        AiTooltip(text = file.fullPath) {
            Text(
                file.relativePath,
                style = AiTheme.type.body,
                color = AiTheme.colors.textPrimary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
