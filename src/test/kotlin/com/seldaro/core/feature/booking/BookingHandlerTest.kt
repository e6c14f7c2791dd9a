/*
 * Tests BookingHandler's rules: validation, slot capacity, conflict detection, status progression
 * and the cancellation window. Each case copies the one-hour base booking for provider p and
 * changes only the field under test.
 */
package com.seldaro.core.feature.booking

import com.seldaro.core.feature.booking.handler.BookingHandler
import com.seldaro.core.feature.booking.model.Booking
import com.seldaro.core.feature.booking.model.TimeSlot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class BookingHandlerTest {
    private val handler = BookingHandler()
    private val base = Booking(
        businessId = "b", serviceId = "s", customerId = "c", providerId = "p",
        bookingDate = "2025-01-10", startTime = "10:00", endTime = "11:00", durationMinutes = 60,
    )

    @Test
    fun validateAndSlotRules() {
        assertEquals(emptyList<String>(), handler.validate(base))
        // Both failures are reported together, duration first, so validation does not stop at the
        // first error.
        assertEquals(
            listOf("durationMinutes must be positive", "customerAddress is required for AT_HOME bookings"),
            handler.validate(base.copy(durationMinutes = 0, locationType = "AT_HOME")),
        )
        // A slot has room while currentBookings is below maxBookings: 2 of 3 is open, 3 of 3 is
        // full.
        assertTrue(handler.isSlotAvailable(TimeSlot(maxBookings = 3, currentBookings = 2)))
        assertFalse(handler.isSlotAvailable(TimeSlot(maxBookings = 3, currentBookings = 3)))
    }

    @Test
    fun conflictsSkipOtherProvidersTerminalAndTouchingBookings() {
        val overlapping = base.copy(startTime = "10:30", endTime = "11:30")
        val existing = listOf(
            overlapping,
            overlapping.copy(providerId = "other"),
            overlapping.copy(status = "CANCELLED"),
            base.copy(startTime = "11:00", endTime = "12:00"),
        )
        // Only the booking for the same provider that is not cancelled and runs half an hour into
        // base counts. The booking that starts exactly at base's end touches base but does not
        // overlap it.
        assertEquals(listOf(overlapping), handler.detectConflicts(base, existing))
    }

    @Test
    fun lifecycleAndCancellation() {
        assertEquals("CONFIRMED", handler.nextStatus("PENDING"))
        assertEquals("COMPLETED", handler.nextStatus("IN_PROGRESS"))
        assertNull(handler.nextStatus("COMPLETED"))
        // With a 24-hour window, a check made the day before is allowed, while one made an hour
        // before the start is not.
        assertTrue(handler.canCancel(base, "FREE", 24, "2025-01-09T09:00:00Z"))
        assertFalse(handler.canCancel(base, "FREE", 24, "2025-01-10T09:00:00Z"))
        assertFalse(handler.canCancel(base, "NO_CANCEL", 24, "2025-01-10T09:00:00Z"))
        assertFalse(handler.canCancel(base.copy(status = "COMPLETED"), "FREE", 24, "2025-01-10T09:00:00Z"))
    }
}
