/*
 * Serializable request body naming one attendee to remove from a numbered table within a seating.
 */
package com.seldaro.core.feature.gathering.feature.seating.network

import kotlinx.serialization.Serializable

@Serializable
data class UnassignAttendeeRequest(
    val seatingId: String,
    val tableNumber: Int,
    val attendeeId: String
)
