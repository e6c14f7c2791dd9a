package com.seldaro.core.feature.gathering.network

import kotlinx.serialization.Serializable

/**
 * Request body for amending an attendee's head count.
 */
@Serializable
data class AmendHeadCountRequest(
    val gatheringId: String,
    val eventId: String,
    val attendeeId: String,
    val headCount: Int,
)
