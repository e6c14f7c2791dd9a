package com.seldaro.core.feature.booking.network

import kotlinx.serialization.Serializable

/**
 * Request DTO for completing a booking
 */
@Serializable
data class CompleteBookingRequest(
    val bookingId: String,
    val actualDurationMinutes: Int? = null,
    val serviceNotes: String? = null
)
