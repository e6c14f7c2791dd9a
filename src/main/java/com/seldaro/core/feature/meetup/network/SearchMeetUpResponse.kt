/*
 * Holds a meetup search reply (status code, message, matching profiles); defaults let decoding
 * succeed when a field is absent.
 */
package com.seldaro.core.feature.meetup.network

import com.seldaro.core.feature.meetup.model.MeetUpProfile
import kotlinx.serialization.Serializable

@Serializable
data class SearchMeetUpResponse(
    val status: Int = 0,
    val message: String = "",
    val payload: List<MeetUpProfile> = emptyList()
)
