/*
 * Serializable request body pairing a booking id with its booking; neither field has a default, so
 * both are required.
 */
package com.seldaro.core.feature.booking.network

import com.seldaro.core.feature.booking.model.Booking
import kotlinx.serialization.Serializable

@Serializable
data class UpdateBookingRequest(
  val bookingId: String,
  val booking: Booking
)
