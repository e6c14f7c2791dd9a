/*
 * Holds one gathering's details as an immutable, serializable record whose every field has a
 * default, so an empty event can be built with no arguments.
 */
package com.seldaro.core.feature.gathering.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Kotlinx.serialization fills any field absent from the input with its default; a record lacking
 * status and side decodes as UPCOMING and SHARED.
 */
@Serializable
data class GatheringEvent(
    val gatheringId: String = "",
    val name: String = "",
    val type: String = "",
    val description: String = "",
    val date: Long = 0L,
    val startTime: Long = 0L,
    val endTime: Long = 0L,
    val venue: GatheringPlace = GatheringPlace(),
    val dressCode: String = "",
    val dressCodeImages: List<String> = emptyList(),
    val attendeeListType: AttendeeListType = AttendeeListType.ALL,
    val invitedGroupIds: List<String> = emptyList(),
    val invitedAttendeeIds: List<String> = emptyList(),
    val side: String = "SHARED",
    val status: EventStatus = EventStatus.UPCOMING,
    val coverImageUrl: String = "",
    val isPublic: Boolean = false,
    val dietaryOptions: List<DietaryOption> = emptyList(),
    val specialInstructions: String = "",
) : BaseDataClass()
