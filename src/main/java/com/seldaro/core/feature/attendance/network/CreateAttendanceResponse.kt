/*
 * Decoded reply to an attendance creation; the defaults let missing keys decode to an empty status
 * and a null message and payload.
 */
package com.seldaro.core.feature.attendance.network

import com.seldaro.core.feature.attendance.model.Attendance
import kotlinx.serialization.Serializable

@Serializable
data class CreateAttendanceResponse(
    val status: String = "",
    val message: String? = null,
    val payload: Attendance? = null
)
