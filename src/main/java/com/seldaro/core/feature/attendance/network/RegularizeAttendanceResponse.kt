/*
 * Every field has a default, so a reply missing keys still decodes, with an empty status and a
 * null message and payload.
 */
package com.seldaro.core.feature.attendance.network

import com.seldaro.core.feature.attendance.model.Attendance
import kotlinx.serialization.Serializable

@Serializable
data class RegularizeAttendanceResponse(
    val status: String = "",
    val message: String? = null,
    val payload: Attendance? = null,
)
