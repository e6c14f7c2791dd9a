/*
 * Renders a short text label inside a rounded, tinted pill. The background is the given color at
 * 15% alpha and the text is the same color unaltered, so one argument sets both.
 */
package com.seldaro.ui.component.card

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

import com.seldaro.ui.theme.SeldaroDesignSystem

/**
 * Badge-style label for status/priority with horizontal padding.
 * Pass [color] e.g. from [StatusBadgeColors] or an app-defined color.
 */
@Composable
fun StatusBadge(
    text: String,
    color: Color,
    modifier: Modifier = Modifier,
) {
    // Clip comes before background so the tint fills only the rounded shape, and padding applied
    // last sits inside the tinted area.
    Box(
        modifier =
            modifier
                .clip(SeldaroDesignSystem.shapes.medium)
                .background(color.copy(alpha = 0.15f))
                .padding(
                    horizontal = SeldaroDesignSystem.spacing.md,
                    vertical = SeldaroDesignSystem.spacing.xs,
                ),
        contentAlignment = Alignment.Center,
    ) {
        // The text is drawn in the full color over the faint tint of the same hue.
        Text(
            text = text,
            color = color,
            fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
