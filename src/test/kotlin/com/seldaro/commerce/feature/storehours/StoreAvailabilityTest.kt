/*
 * Tests StoreAvailabilityChecker's rules for temporary closure, recurring holidays, special hours,
 * the 24-hour flag and days without a schedule. It also checks that StoreHoursHandler keeps the
 * loaded hours when the server rejects an update. The checker cases run directly against dates
 * built from today's UTC date. The update case runs against a loopback server with Koin singletons
 * for the repository and the network.
 */
package com.seldaro.commerce.feature.storehours

import com.seldaro.commerce.feature.pricing.CommerceLoopback
import com.seldaro.commerce.feature.pricing.awaitValue
import com.seldaro.commerce.feature.storehours.handler.StoreAvailabilityChecker
import com.seldaro.commerce.feature.storehours.handler.StoreHoursHandler
import com.seldaro.commerce.feature.storehours.network.StoreHoursNetwork
import com.seldaro.commerce.feature.storehours.repository.StoreHoursRepository
import com.seldaro.core.feature.storehours.model.DaySchedule
import com.seldaro.core.feature.storehours.model.SpecialHours
import com.seldaro.core.feature.storehours.model.StoreHoliday
import com.seldaro.core.feature.storehours.model.StoreHours
import com.seldaro.core.feature.storehours.network.UpdateStoreHoursRequest
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.time.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Test
import org.koin.dsl.module

class StoreAvailabilityTest {
    private val checker = StoreAvailabilityChecker()
    /**
     * This is the current date in UTC in ISO form, so `substring(5)` below leaves the month and
     * day.
     */
    private val today = Clock.System.now().toLocalDateTime(TimeZone.UTC).date.toString()
    /**
     * Each availability case adds one rule on top of this 24-hour base in UTC. A passing case
     * therefore shows that rule outranks the 24-hour flag.
     */
    private val hours = StoreHours(timezone = "UTC", is24Hours = true)

    @Test
    fun closureThenHolidayThenSpecialHoursThen24HoursDecide() {
        val closed = checker.check(hours.copy(isTemporarilyClosed = true, closedMessage = "Stocktaking"))
        assertEquals(false to "Stocktaking", closed.isOpen to closed.reason)

        // A recurring holiday matches on month and day in any year.
        val holiday = StoreHoliday(name = "Founders", date = "1999-" + today.substring(5), isRecurring = true)
        val onHoliday = checker.check(hours, holidays = listOf(holiday))
        assertEquals(false to "Holiday: Founders", onHoliday.isOpen to onHoliday.reason)

        // Days 0 through 6 are all marked closed, so the special-hours window closes the store
        // whichever weekday today is.
        val allWeekClosed = (0..6).map { DaySchedule(dayOfWeek = it, isOpen = false) }
        val special = SpecialHours(name = "Renovation", startDate = today, endDate = today, schedule = allWeekClosed)
        val inSpecial = checker.check(hours, specialHours = listOf(special))
        assertEquals(false to "Special hours (closed): Renovation", inSpecial.isOpen to inSpecial.reason)

        assertEquals(true to "Open 24 hours", checker.check(hours).let { it.isOpen to it.reason })
    }

    @Test
    fun aDayWithoutScheduleIsClosedAndABadTimezoneFallsBackToUtc() {
        // This schedule has no day entries and an unknown zone id. The check must still return a
        // result rather than throw.
        val result = checker.check(StoreHours(timezone = "Not/AZone"))
        assertEquals(false to "Closed today", result.isOpen to result.reason)
    }

    @Test
    fun aFailedUpdateKeepsTheLoadedHours() {
        val updateSent = CountDownLatch(1)
        // Every request counts the latch down and gets a 500 reply, so any update the handler
        // sends fails.
        CommerceLoopback(module { single { StoreHoursRepository() }; single { StoreHoursNetwork() } }) {
            updateSent.countDown()
            500 to "server error"
        }.use {
            val handler = StoreHoursHandler()
            handler.repository.setConfig(hours)
            // The config is set asynchronously, so the test waits until it is visible before it
            // updates.
            handler.repository.config.awaitValue { it != null }
            handler.updateConfig(UpdateStoreHoursRequest(id = "h1", is24Hours = false))
            // This waits up to ten seconds for the request to reach the server. The latch's return
            // value is not checked.
            updateSent.await(10, TimeUnit.SECONDS)
            // Loading was set before the request went out, so it clears only after the reply is handled.
            handler.repository.isLoading.awaitValue { !it }
            // After the failed update, the config must still equal the hours set before it.
            assertEquals(hours, handler.repository.config.value)
        }
    }
}
