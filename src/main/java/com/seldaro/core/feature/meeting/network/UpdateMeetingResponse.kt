/*
 * Models a meeting-update reply; the defaults let absent keys decode as empty text or a null
 * payload.
 */
package com.seldaro.core.feature.meeting.network

import com.seldaro.core.feature.meeting.model.Meeting
import kotlinx.serialization.Serializable

@Serializable
internal data class UpdateMeetingResponse(
    val status: String = "",
    val message: String = "",
    val payload: Meeting? = null
)
