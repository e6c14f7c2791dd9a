/*
 * Renders a labelled usage meter, with the label and a numeric readout above a 6 dp track whose
 * fill width is the used-to-limit ratio. That one ratio sets both the fill width and the status
 * colour, so changing the clamping or the thresholds changes both.
 */
package com.seldaro.ai.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.seldaro.ai.ui.theme.AiRadius
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

/**
 * Token / quota usage with a filled usage bar. Colour shifts to warning then
 * danger as [used] approaches [limit].
 *
 * @param valueText optional custom numeric label; defaults to "used / limit", or just
 * the used amount when there is no limit.
 */
@Composable
fun UsageMeter(
    label: String,
    used: Long,
    limit: Long,
    modifier: Modifier = Modifier,
    valueText: String? = null,
) {
    val colors = AiTheme.colors
    // Converting to Double avoids Long integer division, which would give 0 whenever used is below
    // limit. The ratio is clamped, so 1500 of 1000 draws a full bar and a negative used draws
    // none. A limit of zero or less yields 0.
    val fraction = if (limit > 0) (used.toDouble() / limit).coerceIn(0.0, 1.0).toFloat() else 0f
    val status = when {
        limit <= 0 -> AiStatus.Info
        // Thresholds are checked from highest down, so 900 of 1000 (0.9) is Danger and 700 of 1000
        // (0.7) is Warning. With no positive limit the status is Info whatever used is.
        fraction >= 0.85f -> AiStatus.Danger
        fraction >= 0.70f -> AiStatus.Warning
        else -> AiStatus.Success
    }
    val tone = status.tone()

    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text(label, color = colors.textSecondary, maxLines = 1, style = AiTheme.type.caption)
            Text(
                valueText ?: if (limit > 0) "$used / $limit" else used.toString(),
                color = colors.textPrimary,
                maxLines = 1,
                style = AiTheme.type.numeric,
            )
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(6.dp)
                .clip(RoundedCornerShape(AiRadius.pill))
                .background(colors.panelAlt),
        ) {
            // The fill is skipped when there is no limit or nothing is used, leaving only the
            // panelAlt track; fillMaxWidth(fraction) sizes it against the track's width.
            if (limit > 0 && fraction > 0f) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth(fraction)
                        .fillMaxHeight()
                        .clip(RoundedCornerShape(AiRadius.pill))
                        .background(tone.fg),
                )
            }
        }
    }
}
