package com.seldaro.core.feature.booking.network

import kotlinx.serialization.Serializable

/**
 * Envelope for a booking operation that returns no booking (delete).
 */
@Serializable
data class BookingOperationResponse(
    val status: String = "",
    val message: String = ""
)
