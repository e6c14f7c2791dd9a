/*
 * Decoded response holding a status, a message and a Meeting list; every field defaults to empty
 * when its key is absent.
 */
package com.seldaro.core.feature.meeting.network

import com.seldaro.core.feature.meeting.model.Meeting
import kotlinx.serialization.Serializable

@Serializable
data class RetrieveMeetingsByUserIdResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<Meeting> = listOf()
)
