/*
 * Serializable container of nullable attendance data: one Attendance, a list, an
 * AttendanceSummary, a count or csvData.
 */
package com.seldaro.core.feature.attendance.network

import com.seldaro.core.feature.attendance.model.Attendance
import kotlinx.serialization.Serializable

/**
 * Null defaults let decoding succeed when only some keys are present.
 */
@Serializable
data class AttendancePayload(
    val attendance: Attendance? = null,
    val attendances: List<Attendance>? = null,
    val summary: AttendanceSummary? = null,
    val count: Int? = null,
    val csvData: String? = null,
)
