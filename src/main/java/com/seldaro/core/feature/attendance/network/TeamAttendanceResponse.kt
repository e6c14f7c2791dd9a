/*
 * Kotlinx-serializable response holding a status, optional message and optional Attendance list.
 */
package com.seldaro.core.feature.attendance.network

import com.seldaro.core.feature.attendance.model.Attendance
import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when any field is absent.
 */
@Serializable
data class TeamAttendanceResponse(
    val status: String = "",
    val message: String? = null,
    val payload: List<Attendance>? = null
)
