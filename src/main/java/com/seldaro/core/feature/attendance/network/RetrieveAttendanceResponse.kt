/*
 * Serializable attendance reply; a missing status decodes as empty text, and a missing message or
 * Attendance list decodes as null.
 */
package com.seldaro.core.feature.attendance.network

import com.seldaro.core.feature.attendance.model.Attendance
import kotlinx.serialization.Serializable

@Serializable
data class RetrieveAttendanceResponse(
    val status: String = "",
    val message: String? = null,
    val payload: List<Attendance>? = null
)
