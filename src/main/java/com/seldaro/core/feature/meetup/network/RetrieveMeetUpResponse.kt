/*
 * Decoded reply holding a status code, a message and the matching meet-up profiles; defaults fill
 * in any field missing from the JSON.
 */
package com.seldaro.core.feature.meetup.network

import com.seldaro.core.feature.meetup.model.MeetUpProfile
import kotlinx.serialization.Serializable

@Serializable
data class RetrieveMeetUpResponse(
    val status: Int = 0,
    val message: String = "",
    val payload: List<MeetUpProfile> = emptyList()
)
