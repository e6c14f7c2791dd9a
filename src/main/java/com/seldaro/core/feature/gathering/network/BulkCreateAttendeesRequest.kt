/*
 * Serializable payload pairing one gathering id with a list of attendee creation requests.
 */
package com.seldaro.core.feature.gathering.network

import kotlinx.serialization.Serializable

@Serializable
data class BulkCreateAttendeesRequest(
    val gatheringId: String,
    val attendees: List<CreateAttendeeRequest>
)
