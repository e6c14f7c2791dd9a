/*
 * Serializable reply to an attendance update, whose defaults let a missing status decode as empty
 * and a missing message or Attendance payload as null.
 */
package com.seldaro.core.feature.attendance.network

import com.seldaro.core.feature.attendance.model.Attendance
import kotlinx.serialization.Serializable

@Serializable
data class UpdateAttendanceResponse(
    val status: String = "",
    val message: String? = null,
    val payload: Attendance? = null
)
