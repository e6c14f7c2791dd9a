/*
 * Serializable check-in reply: a status string, an optional message and an optional Attendance.
 */
package com.seldaro.core.feature.attendance.network

import com.seldaro.core.feature.attendance.model.Attendance
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding tolerates JSON that omits any key.
 */
@Serializable
internal data class AttendanceCheckInResponse(
    val status: String = "",
    val message: String? = null,
    val payload: Attendance? = null,
)
