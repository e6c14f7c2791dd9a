/*
 * Serializable reply envelope for a list of attendees; fields absent from the input decode to
 * empty strings and an empty list.
 */
package com.seldaro.core.feature.gathering.network

import com.seldaro.core.feature.gathering.model.Attendee
import kotlinx.serialization.Serializable

@Serializable
data class AttendeeListResponse(
    val status: String = "",
    val message: String = "",
    val event: String = "",
    val payload: List<Attendee> = emptyList()
)
