package com.seldaro.core.feature.gathering.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * A single attendee's response to a gathering event.
 */
@Serializable
data class RSVP(
    val gatheringId: String = "",
    val eventId: String = "",
    val attendeeId: String = "",
    val status: RSVPStatus = RSVPStatus.PENDING,
    val plusCount: Int = 0,
    val dietaryPreference: DietaryOption = DietaryOption.VEG,
    val note: String = "",
    val respondedAt: Long = 0,
) : BaseDataClass()
