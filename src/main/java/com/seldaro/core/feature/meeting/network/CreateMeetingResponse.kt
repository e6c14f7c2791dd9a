/*
 * Serializable reply whose defaults let a missing status, message or payload decode without
 * failing.
 */
package com.seldaro.core.feature.meeting.network

import com.seldaro.core.feature.meeting.model.Meeting
import kotlinx.serialization.Serializable

@Serializable
data class CreateMeetingResponse(
    val status: String = "",
    val message: String = "",
    val payload: Meeting? = null,
)
