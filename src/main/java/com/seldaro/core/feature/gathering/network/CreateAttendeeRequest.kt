/*
 * Holds the data for creating one attendee in a gathering, as a payload that kotlinx.serialization
 * can encode.
 */
package com.seldaro.core.feature.gathering.network

import com.seldaro.core.feature.gathering.model.TravelInfo
import kotlinx.serialization.Serializable

/**
 * Only gatheringId and name have no default. Every other field falls back to an empty string, an
 * empty list, zero or a default TravelInfo, so callers can leave those fields out.
 */
@Serializable
data class CreateAttendeeRequest(
    val gatheringId: String,
    val name: String,
    val phone: String = "",
    val email: String = "",
    val affiliation: String = "",
    val groupId: String = "",
    val relation: String = "",
    val role: String = "",
    val dietaryPreference: String = "",
    val eventIds: List<String> = emptyList(),
    val tags: List<String> = emptyList(),
    val dialCode: String = "",
    val plusOnes: Int = 0,
    val allergies: String = "",
    val notes: String = "",
    val travelInfo: TravelInfo = TravelInfo(),
)
