/*
 * Holds one attendee's record for a gathering as an immutable, serializable value. It covers
 * contact details, RSVP state with plus-ones, dietary and travel needs, seating, check-in and
 * invitation flags; because every property is a val, updates go through copy().
 */
package com.seldaro.core.feature.gathering.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so Attendee() builds an empty record, and decoding fills any
 * missing field with its default, for example rsvpStatus PENDING and plusOnes 0.
 */
@Serializable
data class Attendee(
    val gatheringId: String = "",
    val userId: String = "",
    val name: String = "",
    val phone: String = "",
    val email: String = "",
    val affiliation: String = "",
    val groupId: String = "",
    val relation: String = "",
    val role: String = "",
    val rsvpStatus: RSVPStatus = RSVPStatus.PENDING,
    val plusOnes: Int = 0,
    val plusOneNames: List<String> = emptyList(),
    val dietaryPreference: String = "",
    val allergies: String = "",
    val notes: String = "",
    val accommodationNeeded: Boolean = false,
    val travelInfo: TravelInfo = TravelInfo(),
    val checkedIn: Boolean = false,
    val joinedAt: Long = 0L,
    val profileImageUrl: String = "",
    val tags: List<String> = emptyList(),
    val dialCode: String = "",
    val tableNumber: String = "",
    val seatNumber: String = "",
    val eventIds: List<String> = emptyList(),
    val invitationSent: Boolean = false
) : BaseDataClass()
