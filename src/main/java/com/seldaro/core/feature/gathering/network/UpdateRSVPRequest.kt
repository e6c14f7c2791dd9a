/*
 * Holds an attendee's RSVP update for a gathering as a serializable payload, where only
 * gatheringId and rsvpStatus have no default.
 */
package com.seldaro.core.feature.gathering.network

import kotlinx.serialization.Serializable

/**
 * plusOnes defaults to null rather than zero, so an unspecified guest count stays distinct from
 * zero guests.
 */
@Serializable
data class UpdateRSVPRequest(
    val attendeeId: String = "",
    val gatheringId: String,
    val rsvpStatus: String,
    val plusOnes: Int? = null,
    val plusOneNames: List<String> = emptyList(),
    val dietaryPreference: String = "",
    val allergies: String = "",
    val notes: String = ""
)
