/*
 * Renders one month as a seven-column grid for picking a single day. SeldaroMonthCalendar turns
 * the weekday order so it starts at weekStartsOn and puts null cells before the 1st so that it
 * falls under its weekday. It then lays the cells out row by row through DayCell. The header slot
 * gets callbacks that work out the previous or next month and pass it to onMonthChange. The
 * calendar keeps no state of its own: the caller supplies the shown month and the selected date,
 * and must pass back the values it gets through the callbacks before the grid changes.
 */
package com.seldaro.ui.component.calendar

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import com.seldaro.ui.theme.SeldaroDesignSystem
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDate
import kotlinx.datetime.Month
import kotlinx.datetime.YearMonth
import kotlinx.datetime.minusMonth
import kotlinx.datetime.plusMonth

/**
 * A month grid: a header with previous/next arrows, the weekday row starting at [weekStartsOn],
 * then one cell per day. Tapping an enabled day reports it through [onDateSelected]; the arrows
 * report the neighbouring month through [onMonthChange].
 */
@Composable
fun SeldaroMonthCalendar(
    month: YearMonth,
    onMonthChange: (YearMonth) -> Unit,
    selectedDate: LocalDate?,
    onDateSelected: (LocalDate) -> Unit,
    modifier: Modifier = Modifier,
    weekStartsOn: DayOfWeek = DayOfWeek.MONDAY,
    header: @Composable (month: YearMonth, onPrev: () -> Unit, onNext: () -> Unit) -> Unit =
        { m, onPrev, onNext -> DefaultMonthHeader(m, onPrev, onNext) },
    isDateEnabled: (LocalDate) -> Boolean = { true },
) {
    // Turns the seven MONDAY-first entries so weekStartsOn comes first; e.g. SUNDAY (ordinal 6)
    // drops six and appends them, giving SUNDAY, MONDAY … SATURDAY.
    val weekdays = DayOfWeek.entries.let { days ->
        days.drop(weekStartsOn.ordinal) + days.take(weekStartsOn.ordinal)
    }
    // Blank cells before the 1st, e.g. a month starting on Wednesday with Monday first gives 2.
    val leading = (month.firstDay.dayOfWeek.ordinal - weekStartsOn.ordinal + 7) % 7
    // Nulls appear only at the front, so only the first row can hold blanks; e.g. a 30-day month
    // with 2 leading blanks gives 32 cells.
    val cells: List<LocalDate?> = List(leading) { null } + month.days.toList()

    Column(modifier = modifier.fillMaxWidth()) {
        // Each arrow works out the neighbouring month from the month passed in, so pressing it
        // twice before the caller recomposes reports the same month twice.
        header(month, { onMonthChange(month.minusMonth()) }, { onMonthChange(month.plusMonth()) })
        Row(modifier = Modifier.fillMaxWidth()) {
            weekdays.forEach { day ->
                Text(
                    text = weekdayShortName(day),
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                )
            }
        }
        // Rows of seven, where only the last row can be short; e.g. 32 cells make four full rows
        // and one row of 4.
        cells.chunked(7).forEach { week ->
            Row(modifier = Modifier.fillMaxWidth()) {
                // A cell counts as selected only when it holds a date equal to selectedDate, so
                // blanks never match a null selection, and isDateEnabled is never called with
                // null.
                week.forEach { date -> DayCell(date, date != null && date == selectedDate, date != null && isDateEnabled(date), onDateSelected) }
                // Fills a short last row with empty weighted boxes so its cells keep the width of
                // a full row; e.g. a row of 4 gets 3 fillers.
                repeat(7 - week.size) { Box(Modifier.weight(1f)) }
            }
        }
    }
}

/**
 * One square cell a seventh of the row wide, through weight in the caller's RowScope. A null date
 * draws an empty circle that can't be clicked.
 */
@Composable
private fun androidx.compose.foundation.layout.RowScope.DayCell(
    date: LocalDate?,
    isSelected: Boolean,
    enabled: Boolean,
    onDateSelected: (LocalDate) -> Unit,
) {
    val colorScheme = MaterialTheme.colorScheme
    // Clip comes before background and clickable, so the selected fill and the touch ripple both
    // stay inside the circle.
    Box(
        modifier = Modifier
            .weight(1f)
            .aspectRatio(1f)
            .clip(SeldaroDesignSystem.shapes.circle)
            .background(if (isSelected) colorScheme.primary else colorScheme.surface)
            .clickable(enabled = enabled && date != null) { if (date != null) onDateSelected(date) },
        contentAlignment = Alignment.Center,
    ) {
        if (date != null) {
            Text(
                text = date.day.toString(),
                style = MaterialTheme.typography.bodyMedium,
                color = when {
                    // Selection is checked before enabled, so a selected date that isDateEnabled
                    // rejects still shows onPrimary; other disabled days show onSurface at 38%
                    // alpha.
                    isSelected -> colorScheme.onPrimary
                    enabled -> colorScheme.onSurface
                    else -> colorScheme.onSurface.copy(alpha = 0.38f)
                },
            )
        }
    }
}

/**
 * The default header spreads the previous arrow, the "Month Year" title and the next arrow to the
 * row's edges with SpaceBetween.
 */
@Composable
private fun DefaultMonthHeader(month: YearMonth, onPrev: () -> Unit, onNext: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onPrev, content = calendarPreviousMonthIcon)
        // monthDisplayName turns the enum name, e.g. MARCH, into "March", followed by the numeric
        // year.
        Text(
            text = "${monthDisplayName(month.month)} ${month.year}",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
        )
        IconButton(onClick = onNext, content = calendarNextMonthIcon)
    }
}

/** English name of [month], e.g. "January". */
public fun monthDisplayName(month: Month): String =
    month.name.lowercase().replaceFirstChar { it.uppercase() }
