package com.seldaro.core.feature.booking.network

import com.seldaro.core.feature.booking.model.Booking
import kotlinx.serialization.Serializable

/**
 * Request DTO for creating a booking
 */
@Serializable
data class CreateBookingRequest(
    val booking: Booking
)
