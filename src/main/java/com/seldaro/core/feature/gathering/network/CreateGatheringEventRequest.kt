/*
 * Describes the kotlinx-serialized payload for creating an event within a gathering, where only
 * the gathering id, name, date and start time must be supplied.
 */
package com.seldaro.core.feature.gathering.network

import com.seldaro.core.feature.gathering.model.AttendeeListType
import com.seldaro.core.feature.gathering.model.DietaryOption
import com.seldaro.core.feature.gathering.model.GatheringPlace
import kotlinx.serialization.Serializable

/**
 * Every other field has a default, such as an empty string or list, a zero end time, the ALL
 * attendee list type or the SHARED side, so callers can leave it out.
 */
@Serializable
data class CreateGatheringEventRequest(
    val gatheringId: String,
    val name: String,
    val type: String = "",
    val description: String = "",
    val date: Long,
    val startTime: Long,
    val endTime: Long = 0L,
    val venue: GatheringPlace = GatheringPlace(),
    val dressCode: String = "",
    val attendeeListType: AttendeeListType = AttendeeListType.ALL,
    val invitedGroupIds: List<String> = emptyList(),
    val invitedAttendeeIds: List<String> = emptyList(),
    val coverImageUrl: String = "",
    val dietaryOptions: List<DietaryOption> = emptyList(),
    val specialInstructions: String = "",
    val dressCodeImages: List<String> = emptyList(),
    val isPublic: Boolean = false,
    val side: String = "SHARED",
)
