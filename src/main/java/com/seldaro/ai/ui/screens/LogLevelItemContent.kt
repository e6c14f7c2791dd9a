/*
 * Draws one pill chip for the log level at a given index, styled by whether that level is in
 * enabledLevels. A click only reports the level to onToggle; the chip never changes the set, so
 * the caller must recompose with a new enabledLevels for the look to change.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.seldaro.ai.platform.LogLevel
import com.seldaro.ai.ui.theme.AiRadius
import com.seldaro.ai.ui.theme.AiTheme

/**
 * Item content for the log level filter chips: a pill that toggles its level on click.
 */
class LogLevelItemContent(
    val items: List<LogLevel>,
    val enabledLevels: Set<LogLevel>,
    val onToggle: (LogLevel) -> Unit,
) {
    /**
     * Reads items at index, so an index outside the list throws before anything is drawn.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val level = items[index]
        // Membership in enabledLevels decides every styled property below; it is recomputed on
        // each call, so it follows the set passed in.
        val selected = level in enabledLevels
        val levelColor = logLevelColor(level)
        val chipShape = RoundedCornerShape(AiRadius.pill)
        // Selected chips use the level color at 0.6 alpha for the border and 0.18 for the fill;
        // unselected ones fall back to the theme border and panelAlt colors. heightIn keeps the
        // tap area at least MinTapTarget tall.
        Surface(
            modifier = Modifier
                .border(
                    width = AiRadius.hairline,
                    color = if (selected) levelColor.copy(alpha = 0.6f)
                    else AiTheme.colors.border,
                    shape = chipShape
                )
                .heightIn(min = MinTapTarget)
                .clickable { onToggle(level) },
            shape = chipShape,
            color = if (selected) levelColor.copy(alpha = 0.18f) else AiTheme.colors.panelAlt,
            content = {
                Row(
                    modifier = Modifier.padding(
                        horizontal = 12.dp,
                        vertical = 6.dp
                    ),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The check icon appears only when selected, so the row widens by the icon
                    // plus 4.dp spacing.
                    if (selected) {
                        Icon(
                            Icons.Default.Check,
                            contentDescription = "Selected",
                            modifier = Modifier.size(12.dp),
                            tint = levelColor
                        )
                    }
                    // Shows the enum name as written; selection switches its color and weight.
                    Text(
                        text = level.name,
                        style = AiTheme.type.caption,
                        color =
                            if (selected) levelColor
                            else AiTheme.colors.textSecondary,
                        fontWeight =
                            if (selected) FontWeight.SemiBold else FontWeight.Normal
                    )
                }
            }
        )
    }
}
