/*
 * Renders a centred column for an empty screen or list in which only the title is always drawn;
 * the icon and the description appear only when they are passed in. Spacing and colours come from
 * AiSpacing and AiTheme, so it follows the app theme.
 */
package com.seldaro.ai.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

/** Centred placeholder for an empty list: optional icon, a title and an optional description. */
@Composable
fun EmptyState(
    title: String,
    description: String? = null,
    icon: ImageVector? = null,
    modifier: Modifier = Modifier,
) {
    // fillMaxWidth lets the horizontal centring use the full available width even when the texts
    // are short.
    Column(
        modifier = modifier.fillMaxWidth().padding(AiSpacing.xl),
        verticalArrangement = Arrangement.spacedBy(AiSpacing.sm),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // With a null content description the icon is treated as decorative, so accessibility
        // services read only the texts.
        if (icon != null) Icon(icon, contentDescription = null, tint = AiTheme.colors.textTertiary, modifier = Modifier.size(32.dp))
        Text(title, style = AiTheme.type.heading, color = AiTheme.colors.textPrimary, textAlign = TextAlign.Center)
        // Without a description the column ends at the title, and no empty gap is added.
        if (description != null) {
            Text(description, style = AiTheme.type.body, color = AiTheme.colors.textSecondary, textAlign = TextAlign.Center)
        }
    }
}
