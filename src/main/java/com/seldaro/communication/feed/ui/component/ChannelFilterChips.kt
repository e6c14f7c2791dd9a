/*
 * Draws a horizontally scrollable row of pill-shaped chips, one for each channel name, and
 * highlights the chip whose position equals selectedIndex. The caller owns the selection. Tapping
 * a chip only reports its index through onSelect, and the highlight moves only after the caller
 * passes that index back in.
 */
package com.seldaro.communication.feed.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import com.seldaro.ui.theme.SeldaroDesignSystem

@Composable
fun ChannelFilterChips(
    channels: List<String>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
) {
    Row(
        modifier = Modifier
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = SeldaroDesignSystem.spacing.md, vertical = SeldaroDesignSystem.spacing.sm),
        horizontalArrangement = Arrangement.spacedBy(SeldaroDesignSystem.spacing.sm),
        verticalAlignment = Alignment.Top
    ) {
        // Selection is matched by position, not by name, so duplicate names still get separate
        // chips. An out-of-range selectedIndex, such as -1 or channels.size, matches no chip, so
        // nothing is highlighted.
        channels.forEachIndexed { index, name ->
            val selected = index == selectedIndex
            // Fill, text and border colours are picked as a set for each chip, so the selected
            // chip uses primary for both fill and border.
            val background = if (selected) MaterialTheme.colorScheme.primary
            else MaterialTheme.colorScheme.surfaceContainerLow
            val content = if (selected) MaterialTheme.colorScheme.onPrimary
            else MaterialTheme.colorScheme.onSurface
            val border = if (selected) MaterialTheme.colorScheme.primary
            else MaterialTheme.colorScheme.onSurfaceVariant

            // Clip comes before background, so the fill follows the extraLarge shape. Clickable
            // comes before padding, so the whole chip, inner padding included, responds to taps.
            Box(
                modifier = Modifier
                    .clip(SeldaroDesignSystem.shapes.extraLarge)
                    .background(background)
                    .border(SeldaroDesignSystem.spacing.none, border, SeldaroDesignSystem.shapes.extraLarge)
                    .clickable { onSelect(index) }
                    .padding(horizontal = SeldaroDesignSystem.spacing.lg, vertical = SeldaroDesignSystem.spacing.sm),
                contentAlignment = Alignment.Center
            ) {
                // Selected chips also switch to bold, so the state shows through weight as well as
                // colour.
                Text(
                    text = name,
                    color = content,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }
}
