/*
 * Serializable payload placing one attendee at a numbered table within a seating.
 */
package com.seldaro.core.feature.gathering.feature.seating.network

import kotlinx.serialization.Serializable

@Serializable
data class AssignAttendeeRequest(
    val seatingId: String,
    val tableNumber: Int,
    val attendeeId: String,
)
