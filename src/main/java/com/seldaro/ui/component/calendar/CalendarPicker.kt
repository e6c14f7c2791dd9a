package com.seldaro.ui.component.calendar

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDate
import kotlinx.datetime.YearMonth

/**
 * Picker wrapper over [SeldaroMonthCalendar] using plain
 * `(day, month, year)` values (`month` is 1-based). A selected day outside
 * the shown month leaves nothing selected.
 */
@Composable
public fun CalendarPicker(
    selectedDay: Int,
    currentMonth: Int,
    currentYear: Int,
    onDateSelected: (day: Int) -> Unit,
    onMonthChanged: (month: Int, year: Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val yearMonth = YearMonth(currentYear, currentMonth)
    // The range check keeps an out-of-month day (31 in a 30-day April) from reaching LocalDate,
    // which would throw; the result is no selection.
    val selected = if (selectedDay in 1..yearMonth.numberOfDays) {
        LocalDate(currentYear, currentMonth, selectedDay)
    } else {
        null
    }
    SeldaroMonthCalendar(
        month = yearMonth,
        onMonthChange = { onMonthChanged(it.month.ordinal + 1, it.year) },
        selectedDate = selected,
        onDateSelected = { onDateSelected(it.day) },
        weekStartsOn = DayOfWeek.MONDAY,
        modifier = modifier,
    )
}
