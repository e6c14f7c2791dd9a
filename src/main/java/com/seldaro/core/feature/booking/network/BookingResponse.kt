package com.seldaro.core.feature.booking.network

import com.seldaro.core.feature.booking.model.Booking
import kotlinx.serialization.Serializable

/**
 * Envelope for a single booking; payload may be null.
 */
@Serializable
data class BookingResponse(
    val status: String = "",
    val message: String = "",
    val payload: Booking? = null
)
