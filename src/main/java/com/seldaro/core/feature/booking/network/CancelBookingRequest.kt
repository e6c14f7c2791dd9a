package com.seldaro.core.feature.booking.network

import kotlinx.serialization.Serializable

/**
 * Request DTO for cancelling a booking
 */
@Serializable
data class CancelBookingRequest(
    val bookingId: String,
    val cancellationReason: String? = null
)
