/*
 * Holds a list of bookings with a status and message; defaults let any field be absent when
 * decoding.
 */
package com.seldaro.core.feature.booking.network

import com.seldaro.core.feature.booking.model.Booking
import kotlinx.serialization.Serializable

@Serializable
data class BookingListResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<Booking>? = null
)
