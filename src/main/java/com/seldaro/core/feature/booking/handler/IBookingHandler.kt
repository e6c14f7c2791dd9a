/*
 * Declares the booking rule checks that bookingModule binds to BookingHandler, so callers can
 * depend on this interface instead of the concrete class.
 */
package com.seldaro.core.feature.booking.handler

import com.seldaro.core.feature.booking.model.Booking
import com.seldaro.core.feature.booking.model.TimeSlot

interface IBookingHandler {
    fun isSlotAvailable(slot: TimeSlot): Boolean
    fun detectConflicts(proposed: Booking, existing: List<Booking>): List<Booking>
    fun validate(booking: Booking): List<String>
    fun canCancel(booking: Booking, cancellationPolicy: String, cancellationHoursBefore: Int, currentTimeIso: String): Boolean
    fun nextStatus(currentStatus: String): String?
}
