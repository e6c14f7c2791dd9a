/*
 * Draws the body of one hotspot card. The icon, file path and change count are laid out in a
 * horizontal row inside the card's column, with colours and spacing taken from the app theme.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Whatshot
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.seldaro.ai.indexer.FileHotspot
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

/**
 * The Hotspots rows. The card body is a single line — hot icon, path, then
 * `{changeCount} changes`.
 */
internal class HotspotCardContent(private val spot: FileHotspot) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        // Centering vertically lines up the 18 dp icon with both text lines, which differ in style
        // and so in height.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                Icons.Default.Whatshot,
                contentDescription = "Hotspot",
                tint = AiTheme.colors.danger.fg,
                modifier = Modifier.size(18.dp)
            )
            Spacer(Modifier.width(AiSpacing.md))
            // Weight 1f gives the path all width left after the icon, spacers and count. A long
            // path is cut to one line with an ellipsis instead of pushing the count off the card.
            Text(
                text = spot.filePath,
                style = AiTheme.type.code,
                color = AiTheme.colors.textPrimary,
                modifier = Modifier.weight(1f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(Modifier.width(AiSpacing.sm))
            // This text has no weight, so it is measured at its natural width first and always
            // shows in full, for example "12 changes".
            Text(
                text = "${spot.changeCount} changes",
                style = AiTheme.type.numeric,
                color = AiTheme.colors.textSecondary
            )
        }
    }
}
