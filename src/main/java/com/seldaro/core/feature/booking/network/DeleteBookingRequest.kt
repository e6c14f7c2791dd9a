/*
 * Carries the ID of the single booking that a delete call targets.
 */
package com.seldaro.core.feature.booking.network

import kotlinx.serialization.Serializable

@Serializable
data class DeleteBookingRequest(val bookingId: String)
