/*
 * Checks that formatPickedDate renders 6 January 2025, a Monday, as Mon, 6 Jan 2025.
 */
package com.seldaro.ui.component.calendar

import kotlinx.datetime.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Test

class PickedDateFormatTest {
    @Test
    fun previewShowsWeekdayDayShortMonthAndYear() {
        assertEquals("Mon, 6 Jan 2025", formatPickedDate(LocalDate(2025, 1, 6)))
    }
}
