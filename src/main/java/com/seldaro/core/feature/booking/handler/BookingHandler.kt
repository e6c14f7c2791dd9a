/*
 * Applies booking rules to plain booking data with no I/O: slot capacity, provider overlaps,
 * required fields, cancellation notice and the forward status sequence. The methods hold no state
 * and share only the set of terminal statuses.
 */
package com.seldaro.core.feature.booking.handler

import com.seldaro.core.feature.booking.model.Booking
import com.seldaro.core.feature.booking.model.TimeSlot
import kotlin.time.Duration.Companion.hours
import kotlin.time.Instant
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant
import org.koin.mp.KoinPlatform

class BookingHandler : IBookingHandler {

    override fun isSlotAvailable(slot: TimeSlot): Boolean {
        // A slot is open only when it is flagged available and still has room; at 3 of 3 bookings
        // it is full.
        return slot.isAvailable && slot.currentBookings < slot.maxBookings
    }

    override fun detectConflicts(proposed: Booking, existing: List<Booking>): List<Booking> {
        // Without a full proposed date and time range nothing can overlap, so an empty list is
        // returned.
        if (proposed.bookingDate.isBlank() || proposed.startTime.isBlank() || proposed.endTime.isBlank()) return emptyList()
        // Only live bookings of the same provider on the same date count; terminal ones no longer
        // hold their time.
        return existing.filter { booking ->
            booking.bookingDate == proposed.bookingDate &&
                booking.providerId == proposed.providerId &&
                booking.status !in TERMINAL_STATUSES &&
                timesOverlap(proposed.startTime, proposed.endTime, booking.startTime, booking.endTime)
        }
    }

    override fun validate(booking: Booking): List<String> {
        // Every failure is collected so all problems show at once; an empty list means the booking
        // passed.
        val errors = mutableListOf<String>()
        if (booking.businessId.isBlank()) errors.add("businessId is required")
        if (booking.serviceId.isBlank()) errors.add("serviceId is required")
        if (booking.bookingDate.isBlank()) errors.add("bookingDate is required")
        if (booking.startTime.isBlank()) errors.add("startTime is required")
        if (booking.durationMinutes <= 0) errors.add("durationMinutes must be positive")
        if (booking.customerId.isBlank()) errors.add("customerId is required")
        if (booking.locationType == "AT_HOME" && booking.customerAddress.isBlank()) {
            errors.add("customerAddress is required for AT_HOME bookings")
        }
        return errors
    }

    override fun canCancel(
        booking: Booking,
        cancellationPolicy: String,
        cancellationHoursBefore: Int,
        currentTimeIso: String
    ): Boolean {
        if (booking.status in TERMINAL_STATUSES) return false
        if (cancellationPolicy == "NO_CANCEL") return false
        // The start (bookingDate and startTime, read as UTC) must be at least the notice hours away.
        val start = LocalDateTime.parse("${booking.bookingDate}T${booking.startTime}").toInstant(TimeZone.UTC)
        // Malformed input makes parsing throw. With a 10:00 start and 2 hours notice, a current
        // time of 08:00 passes because the boundary is included, while 08:01 fails.
        return Instant.parse(currentTimeIso) + cancellationHoursBefore.hours <= start
    }

    /**
     * Moves a booking forward one stage; COMPLETED, any other terminal status or an unknown status
     * gives null.
     */
    override fun nextStatus(currentStatus: String): String? = when (currentStatus) {
        "PENDING" -> "CONFIRMED"
        "CONFIRMED" -> "IN_PROGRESS"
        "IN_PROGRESS" -> "COMPLETED"
        else -> null
    }

    /**
     * Needs times in one zero-padded format. Ranges that only touch, such as 09:00–10:00 and
     * 10:00–11:00, do not overlap.
     */
    private fun timesOverlap(startA: String, endA: String, startB: String, endB: String): Boolean {
        // Time strings are compared lexicographically
        return startA < endB && startB < endA
    }

    companion object {
        private val TERMINAL_STATUSES = setOf("COMPLETED", "CANCELLED", "NO_SHOW")

        /**
         * Needs a started Koin context that provides BookingHandler, as bookingModule does.
         */
        fun shared(): BookingHandler = KoinPlatform.getKoin().get()
    }
}
