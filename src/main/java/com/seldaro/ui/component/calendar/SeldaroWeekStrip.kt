/*
 * Draws a horizontally scrolling row of day cells for whatever dates the caller passes, in the
 * order given. The public composable maps each date to a private cell. It passes whether that date
 * is the selected one and the results of the per-day tint and badge lookups. Each cell picks its
 * colours, shows a weekday abbreviation, the day number and an optional badge, and reports taps
 * through onSelect. Selection is not stored here, so the caller must feed the tapped date back in
 * as selected for the highlight to move.
 */
package com.seldaro.ui.component.calendar

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.seldaro.ui.theme.SeldaroDesignSystem

import kotlinx.datetime.LocalDate

/**
 * Only a minimum width is set, so a cell can grow wider for a longer badge; the height stays
 * fixed, and every line is limited to one line of text.
 */
private val CELL_MIN_WIDTH = 56.dp
private val CELL_HEIGHT = 80.dp

/**
 * Horizontal scrolling week strip with one cell per day of [week]. The
 * currently selected day renders in the primary tone; [dayTint] colours each
 * day's surface and [dayBadge] adds an optional label below the day number.
 *
 * The strip doesn't compute the week itself; callers pass the days to show.
 */
@Composable
public fun SeldaroWeekStrip(
    week: List<LocalDate>,
    selected: LocalDate? = null,
    onSelect: (LocalDate) -> Unit = {},
    dayTint: (LocalDate) -> Color? = { null },
    dayBadge: (LocalDate) -> String? = { null },
    modifier: Modifier = Modifier,
) {
    // The row uses lg padding at its outer edges and sm both vertically and between cells.
    val s = SeldaroDesignSystem.spacing

    LazyRow(
        modifier = modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface),
        contentPadding = PaddingValues(horizontal = s.lg, vertical = s.sm),
        horizontalArrangement = Arrangement.spacedBy(s.sm),
    ) {
        // Keys come from the date's string form, and LazyRow rejects duplicate keys, so week must
        // not contain the same date twice.
        items(week, key = { it.toString() }) { day ->
            WeekStripCell(
                date = day,
                isSelected = day == selected,
                tint = dayTint(day),
                badge = dayBadge(day),
                onSelect = onSelect,
            )
        }
    }
}

@Composable
private fun WeekStripCell(
    date: LocalDate,
    isSelected: Boolean,
    tint: Color?,
    badge: String?,
    onSelect: (LocalDate) -> Unit,
) {
    val s = SeldaroDesignSystem.spacing
    val shapes = SeldaroDesignSystem.shapes

    // Selection outranks tint, so a selected day with a red tint still renders in primary;
    // untinted days get a half-transparent surfaceVariant.
    val surface = when {
        isSelected -> MaterialTheme.colorScheme.primary
        tint != null -> tint
        else -> MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
    }
    // A tint changes only the background; tinted cells keep onSurface text, so a caller's tint
    // must contrast with it.
    val onSurfaceTone = when {
        isSelected -> MaterialTheme.colorScheme.onPrimary
        else -> MaterialTheme.colorScheme.onSurface
    }
    // Clipping comes before background and clickable so that both the fill and the click area
    // follow the medium shape; the padding comes last, so it sits inside the clickable area.
    Column(
        modifier = Modifier
            .widthIn(min = CELL_MIN_WIDTH)
            .height(CELL_HEIGHT)
            .clip(shapes.medium)
            .background(surface)
            .clickable { onSelect(date) }
            .padding(horizontal = s.md, vertical = s.sm),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = weekdayAbbrev(date.dayOfWeek),
            style = MaterialTheme.typography.labelSmall,
            color = onSurfaceTone.copy(alpha = if (isSelected) 0.9f else 0.7f),
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            maxLines = 1,
        )
        Text(
            text = date.day.toString(),
            style = MaterialTheme.typography.titleMedium,
            color = onSurfaceTone,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            maxLines = 1,
        )
        // A null badge and an empty badge are both skipped, so the cell then shows only the
        // weekday and the day number.
        if (!badge.isNullOrEmpty()) {
            Text(
                text = badge,
                style = MaterialTheme.typography.labelSmall,
                color = onSurfaceTone.copy(alpha = if (isSelected) 0.9f else 0.7f),
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
                maxLines = 1,
            )
        }
    }
}

/**
 * The abbreviations are fixed English strings and do not follow the device locale.
 */
private fun weekdayAbbrev(day: kotlinx.datetime.DayOfWeek): String = when (day) {
    kotlinx.datetime.DayOfWeek.MONDAY -> "Mon"
    kotlinx.datetime.DayOfWeek.TUESDAY -> "Tue"
    kotlinx.datetime.DayOfWeek.WEDNESDAY -> "Wed"
    kotlinx.datetime.DayOfWeek.THURSDAY -> "Thu"
    kotlinx.datetime.DayOfWeek.FRIDAY -> "Fri"
    kotlinx.datetime.DayOfWeek.SATURDAY -> "Sat"
    kotlinx.datetime.DayOfWeek.SUNDAY -> "Sun"
}
