/*
 * Serializable request body carrying one RSVP answer for an event in a gathering.
 */
package com.seldaro.core.feature.gathering.network

import com.seldaro.core.feature.gathering.model.DietaryOption
import com.seldaro.core.feature.gathering.model.RSVPStatus
import kotlinx.serialization.Serializable

/**
 * Omitted fields default to no extra guests, no names and no dietary preference.
 */
@Serializable
data class RSVPRespondRequest(
    val gatheringId: String,
    val eventId: String,
    val status: RSVPStatus,
    val plusCount: Int = 0,
    val plusNames: List<String> = emptyList(),
    val dietaryPreference: DietaryOption? = null
)
