/*
 * Wraps content so a plain text tooltip, in the theme's caption style, appears above it.
 */
package com.seldaro.ai.ui.components

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipAnchorPosition
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import com.seldaro.ai.ui.theme.AiTheme

/** Thin wrapper over Material 3 plain tooltip, using the theme's caption style. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AiTooltip(text: String, content: @Composable () -> Unit) {
    // rememberTooltipState gives each call site its own tooltip state that survives recomposition,
    // and the position provider anchors the bubble above the content.
    TooltipBox(
        positionProvider =
            TooltipDefaults.rememberTooltipPositionProvider(TooltipAnchorPosition.Above),
        tooltip = {
            PlainTooltip {
                // The theme's caption style replaces Material's default tooltip text style.
                Text(text, style = com.seldaro.ai.ui.theme.AiTheme.type.caption)
            }
        },
        state = rememberTooltipState(),
        content = content,
    )
}
