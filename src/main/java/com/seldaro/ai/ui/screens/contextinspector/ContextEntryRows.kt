/*
 * Renders one context entry in two layouts: a padded card and a timeline row with a drawn line and
 * node dot. Both layouts stack the same private badge row, the entry text cut to a fixed number of
 * lines, and a tag row. The timeline row measures its text column after layout and feeds that
 * height back into state, which sizes the canvas column beside it so the line runs alongside the
 * content.
 */
package com.seldaro.ai.ui.screens.contextinspector

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

import com.seldaro.ai.mcp.ContextEntry
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

/**
 * Card layout for one entry: the content text is cut to at most four lines, and the column spaces
 * the badge, text and tag rows evenly.
 */
@Composable
fun EntryCard(entry: ContextEntry, modifier: Modifier = Modifier) {
    PanelCard(
        modifier = modifier.fillMaxWidth(),
        contentPadding = PaddingValues(AiSpacing.md)
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
            EntryBadgeRow(entry)
            Text(
                text = entry.content,
                color = AiTheme.colors.textPrimary,
                style = AiTheme.type.body,
                maxLines = 4
            )
            EntryTagsRow(entry.tags)
        }
    }
}

/**
 * Timeline presentation of one entry: a vertical timeline line with a node
 * dot on the left and the entry's content/badges on the right.
 */
@Composable
fun TimelineEntryRow(entry: ContextEntry, modifier: Modifier = Modifier) {
    val lineColor = AiTheme.colors.border
    val nodeColor = AiTheme.colors.accent
    // Holds the measured text-column height in pixels; it starts at 0 and is updated by
    // onSizeChanged below, which triggers a recomposition that resizes the Box.
    var contentHeight by remember { mutableStateOf(0) }
    val density = LocalDensity.current

    Row(modifier = modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        // The height is the measured pixels converted to dp, raised to at least AiSpacing.xl, so
        // the box still has a height and shows its dot before the first measurement arrives.
        Box(
            modifier = Modifier
                .width(AiSpacing.xl)
                .height(with(density) { contentHeight.toDp() }.coerceAtLeast(AiSpacing.xl))
        ) {
            Canvas(modifier = Modifier.fillMaxSize()) {
                // The line and dot sit on the box's horizontal centre; the line spans the full
                // height and the dot sits at half height, so a 100 px box puts the dot at y = 50.
                val cx = size.width / 2f
                drawLine(
                    color = lineColor,
                    start = Offset(cx, 0f),
                    end = Offset(cx, size.height),
                    strokeWidth = 2.dp.toPx()
                )
                drawCircle(
                    color = nodeColor,
                    radius = 5.dp.toPx(),
                    center = Offset(cx, size.height / 2f)
                )
            }
        }
        Spacer(Modifier.width(AiSpacing.sm))
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(bottom = AiSpacing.md)
                .onSizeChanged { contentHeight = it.height },
            verticalArrangement = Arrangement.spacedBy(AiSpacing.xs)
        ) {
            EntryBadgeRow(entry)
            Text(
                text = entry.content,
                color = AiTheme.colors.textPrimary,
                style = AiTheme.type.body,
                maxLines = 3
            )
            EntryTagsRow(entry.tags)
        }
    }
}

/**
 * The weighted spacer takes the leftover width, which pushes the id text to the right edge after
 * the scope and category badges.
 */
@Composable
private fun EntryBadgeRow(entry: ContextEntry) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
        verticalAlignment = Alignment.CenterVertically
    ) {
        ScopeBadge(entry.scope)
        CategoryBadge(entry.category)
        Spacer(Modifier.weight(1f))
        Text(
            text = entry.id.take(8),
            color = AiTheme.colors.textTertiary,
            style = AiTheme.type.codeSmall
        )
    }
}

@Composable
private fun EntryTagsRow(tags: List<String>) {
    // An empty list returns before emitting anything, so the parent column adds no spacing gap for
    // a missing tag row.
    if (tags.isEmpty()) return
    // Tags scroll sideways instead of wrapping, so a long tag list keeps the row at one line high.
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(AiSpacing.xs),
        verticalAlignment = Alignment.Top
    ) {
        tags.forEach { TagChip(it) }
    }
}
