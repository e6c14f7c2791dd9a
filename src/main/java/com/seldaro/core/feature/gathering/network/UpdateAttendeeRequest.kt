/*
 * Holds an attendee update as a serializable request body; only id must be given, and every other
 * property has a default.
 */
package com.seldaro.core.feature.gathering.network

import com.seldaro.core.feature.gathering.model.TravelInfo
import kotlinx.serialization.Serializable

/**
 * Every optional property defaults to null except gatheringId, which defaults to an empty string;
 * whether defaulted properties appear in encoded output depends on the Json encodeDefaults
 * setting.
 */
@Serializable
data class UpdateAttendeeRequest(
    val id: String,
    val gatheringId: String = "",
    val name: String? = null,
    val phone: String? = null,
    val email: String? = null,
    val affiliation: String? = null,
    val groupId: String? = null,
    val relation: String? = null,
    val role: String? = null,
    val plusOnes: Int? = null,
    val plusOneNames: List<String>? = null,
    val dietaryPreference: String? = null,
    val accommodationNeeded: Boolean? = null,
    val travelInfo: TravelInfo? = null,
    val tags: List<String>? = null,
    val dialCode: String? = null,
    val rsvpStatus: String? = null,
    val allergies: String? = null,
    val notes: String? = null,
    val tableNumber: String? = null,
    val seatNumber: String? = null,
    val eventIds: List<String>? = null
)
