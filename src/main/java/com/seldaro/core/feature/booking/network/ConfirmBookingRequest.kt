package com.seldaro.core.feature.booking.network

import kotlinx.serialization.Serializable

/**
 * Request DTO for confirming a booking
 */
@Serializable
data class ConfirmBookingRequest(
    val bookingId: String
)
