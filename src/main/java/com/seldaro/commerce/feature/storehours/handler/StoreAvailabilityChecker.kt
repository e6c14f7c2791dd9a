/*
 * Decides whether a store is open at this moment by walking fixed rules in priority order:
 * temporary closure, a holiday on today's date, the first active special-hours window that lists
 * today's weekday, 24-hour mode, then the regular weekly schedule. The first rule that applies
 * returns an AvailabilityResult, and a rule that cannot decide falls through to the next. Date and
 * time come from the system clock in the store's timezone, dates are compared as ISO strings, and
 * times are parsed from hour-minute strings.
 */
package com.seldaro.commerce.feature.storehours.handler

import com.seldaro.core.feature.storehours.model.DaySchedule
import com.seldaro.core.feature.storehours.model.SpecialHours
import com.seldaro.core.feature.storehours.model.StoreHoliday
import com.seldaro.core.feature.storehours.model.StoreHours
import com.seldaro.core.log.SeldaroLogger
import kotlin.time.Clock
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import org.koin.mp.KoinPlatform

/**
 * Checks if a store is currently open based on hours configuration.
 * Handles regular hours, special hours, holidays, and temporary closures.
 */
class StoreAvailabilityChecker {

    /**
     * currentSchedule is filled only when a schedule's times were actually tested; closures,
     * closed special days, 24-hour mode and closed days leave it null.
     */
    data class AvailabilityResult(
        val isOpen: Boolean,
        val reason: String,
        val currentSchedule: DaySchedule? = null
    )

    fun check(
        storeHours: StoreHours,
        holidays: List<StoreHoliday> = emptyList(),
        specialHours: List<SpecialHours> = emptyList()
    ): AvailabilityResult {
        /**
         * TimeZone.of throws on an unknown zone id, so a bad setting is logged and every time is
         * then judged in UTC.
         */
        val timezone = try {
            TimeZone.of(storeHours.timezone)
        } catch (e: Exception) {
            SeldaroLogger.e(
                TAG,
                "Invalid timezone '${storeHours.timezone}', falling back to UTC"
            )
            TimeZone.UTC
        }
        val now = Clock.System.now().toLocalDateTime(timezone)
        val today = now.date
        val currentTime = now.time

        // Convert DayOfWeek ordinal (0=Mon..6=Sun) to commerce convention (0=Sun..6=Sat)
        val dayOfWeek = (today.dayOfWeek.ordinal + 1) % 7

        // 1. Check temporary closure
        if (storeHours.isTemporarilyClosed) {
            // This runs before every other rule, so a temporary closure wins even over holiday
            // hours or 24-hour mode; a blank message gets the default text.
            return AvailabilityResult(
                isOpen = false,
                reason = storeHours.closedMessage.ifBlank { "Temporarily closed" }
            )
        }

        // 2. Check holidays
        val holiday = findHolidayForDate(holidays, today)
        if (holiday != null) {
            if (holiday.isClosed) {
                return AvailabilityResult(
                    isOpen = false,
                    reason = "Holiday: ${holiday.name}"
                )
            }
            // A holiday that is neither closed nor given special hours decides nothing and falls
            // through to the special-hours and regular rules.
            val holidayHours = holiday.specialHours
            if (holidayHours != null) {
                val isWithin = isTimeWithinSchedule(currentTime, holidayHours)
                return AvailabilityResult(
                    isOpen = isWithin,
                    reason = "Holiday hours: ${holiday.name}",
                    currentSchedule = holidayHours
                )
            }
        }

        // 3. Check special hours
        val activeSpecial = findActiveSpecialHours(specialHours, today)
        if (activeSpecial != null) {
            // dayOfWeek counts from Sunday as 0, so a Saturday (ordinal 5) gives (5+1)%7 = 6. If
            // the first active window has no entry for that day, later windows are skipped.
            val daySchedule = activeSpecial.schedule.find { it.dayOfWeek == dayOfWeek }
            if (daySchedule != null) {
                if (!daySchedule.isOpen) {
                    return AvailabilityResult(
                        isOpen = false,
                        reason = "Special hours (closed): ${activeSpecial.name}"
                    )
                }
                val isWithin = isTimeWithinSchedule(currentTime, daySchedule)
                return AvailabilityResult(
                    isOpen = isWithin,
                    reason = "Special hours: ${activeSpecial.name}",
                    currentSchedule = daySchedule
                )
            }
        }

        // 4. Check 24-hour mode
        if (storeHours.is24Hours) {
            return AvailabilityResult(isOpen = true, reason = "Open 24 hours")
        }

        // 5. Check regular schedule
        val daySchedule = storeHours.schedule.find { it.dayOfWeek == dayOfWeek }
        if (daySchedule != null && daySchedule.isOpen) {
            val isWithin = isTimeWithinSchedule(currentTime, daySchedule)
            return AvailabilityResult(
                isOpen = isWithin,
                reason = "Regular hours",
                currentSchedule = daySchedule
            )
        }

        return AvailabilityResult(isOpen = false, reason = "Closed today")
    }

    private fun findHolidayForDate(holidays: List<StoreHoliday>, today: LocalDate): StoreHoliday? {
        val dateStr = today.toString() // "YYYY-MM-DD"
        return holidays.firstOrNull { h ->
            if (h.isRecurring) {
                // Match month-day for recurring holidays
                val parts = h.date.split("-")
                if (parts.size == 3) {
                    val holidayMonthDay = "${parts[1]}-${parts[2]}"
                    // substring(5) drops the leading YYYY- from today's date, so a recurring
                    // holiday stored under any year with the same MM-DD matches. The comparison is
                    // textual, so both sides need two-digit zero-padded parts.
                    dateStr.substring(5) == holidayMonthDay
                } else h.date == dateStr
            } else {
                h.date == dateStr
            }
        }
    }

    private fun findActiveSpecialHours(
        specialHours: List<SpecialHours>,
        today: LocalDate
    ): SpecialHours? {
        val dateStr = today.toString()
        // Zero-padded YYYY-MM-DD strings sort in date order, so these string comparisons give a
        // range inclusive at both ends. List order decides between overlapping windows.
        return specialHours.firstOrNull { sh ->
            sh.isActive &&
                sh.startDate <= dateStr &&
                sh.endDate >= dateStr
        }
    }

    private fun isTimeWithinSchedule(
        currentTime: kotlinx.datetime.LocalTime,
        schedule: DaySchedule
    ): Boolean {
        val openTime = parseTime(schedule.openTime) ?: return false
        val closeTime = parseTime(schedule.closeTime) ?: return false

        // Check break
        val breakStart = schedule.breakStart?.let { parseTime(it) }
        val breakEnd = schedule.breakEnd?.let { parseTime(it) }
        // A break applies only when both of its ends parse; its start is inclusive and its end
        // exclusive.
        if (breakStart != null && breakEnd != null) {
            if (currentTime >= breakStart && currentTime < breakEnd) {
                return false // On break
            }
        }

        // The window is half-open: with 09:00 to 17:00, 16:59 is open and 17:00 is closed.
        return currentTime >= openTime && currentTime < closeTime
    }

    private fun parseTime(timeStr: String): kotlinx.datetime.LocalTime? {
        return try {
            // Only the first two parts are read, so 09:30:00 parses as 09:30. A string without a
            // colon, or with an hour outside 0 to 23, throws and becomes null.
            val parts = timeStr.split(":")
            kotlinx.datetime.LocalTime(parts[0].toInt(), parts[1].toInt())
        } catch (e: Exception) {
            SeldaroLogger.e(TAG, "Failed to parse time '$timeStr': ${e.message}")
            null
        }
    }

    companion object {
        private const val TAG = "StoreAvailabilityChecker"

        // Resolves the shared instance from the root Koin scope
        fun shared(): StoreAvailabilityChecker = KoinPlatform.getKoin().get()
    }
}
