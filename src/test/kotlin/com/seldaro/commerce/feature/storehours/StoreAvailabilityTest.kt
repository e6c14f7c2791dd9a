package com.seldaro.commerce.feature.storehours

import com.seldaro.commerce.feature.storehours.handler.StoreAvailabilityChecker
import com.seldaro.core.feature.storehours.model.DaySchedule
import com.seldaro.core.feature.storehours.model.SpecialHours
import com.seldaro.core.feature.storehours.model.StoreHoliday
import com.seldaro.core.feature.storehours.model.StoreHours
import kotlin.time.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Test

class StoreAvailabilityTest {
    private val checker = StoreAvailabilityChecker()
    private val today = Clock.System.now().toLocalDateTime(TimeZone.UTC).date.toString()
    private val hours = StoreHours(timezone = "UTC", is24Hours = true)

    @Test
    fun closureThenHolidayThenSpecialHoursThen24HoursDecide() {
        val closed = checker.check(hours.copy(isTemporarilyClosed = true, closedMessage = "Stocktaking"))
        assertEquals(false to "Stocktaking", closed.isOpen to closed.reason)

        // A recurring holiday matches on month and day in any year.
        val holiday = StoreHoliday(name = "Founders", date = "1999-" + today.substring(5), isRecurring = true)
        val onHoliday = checker.check(hours, holidays = listOf(holiday))
        assertEquals(false to "Holiday: Founders", onHoliday.isOpen to onHoliday.reason)

        val allWeekClosed = (0..6).map { DaySchedule(dayOfWeek = it, isOpen = false) }
        val special = SpecialHours(name = "Renovation", startDate = today, endDate = today, schedule = allWeekClosed)
        val inSpecial = checker.check(hours, specialHours = listOf(special))
        assertEquals(false to "Special hours (closed): Renovation", inSpecial.isOpen to inSpecial.reason)

        assertEquals(true to "Open 24 hours", checker.check(hours).let { it.isOpen to it.reason })
    }

    @Test
    fun aDayWithoutScheduleIsClosedAndABadTimezoneFallsBackToUtc() {
        val result = checker.check(StoreHours(timezone = "Not/AZone"))
        assertEquals(false to "Closed today", result.isOpen to result.reason)
    }
}
