/*
 * Request body that moves a booking to a new date and time range, optionally with a slot.
 */
package com.seldaro.core.feature.booking.network

import kotlinx.serialization.Serializable

/**
 * Under default Json settings, a null newTimeSlotId is omitted from the encoded body.
 */
@Serializable
data class RescheduleBookingRequest(
    val bookingId: String,
    val newDate: String,
    val newStartTime: String,
    val newEndTime: String,
    val newTimeSlotId: String? = null,
)
